package app.flow;

/**
 * Subclasses decide whether an object is accepted and which V.d_2 array it selects.
 */
public abstract class ContinuationSelector {
    public abstract boolean accepts(Object obj);

    public abstract V.d_2[] selectContinuations(Object obj);
}
