package app.flow;

import kotlin.coroutines.Continuation;

/**
 * Subclasses decide whether an object is accepted and which Continuation array it selects.
 */
public abstract class ContinuationSelector {
    public abstract boolean accepts(Object obj);

    public abstract Continuation[] selectContinuations(Object obj);
}
