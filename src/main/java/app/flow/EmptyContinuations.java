/*
 * Holds one shared zero-length Continuation array for callers to reuse instead of allocating new
 * ones.
 */
package app.flow;

import kotlin.coroutines.Continuation;

public abstract class EmptyContinuations {
    public static final Continuation[] EMPTY_CONTINUATIONS = new Continuation[0];
}
