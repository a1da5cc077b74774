package app.flow;

public abstract class EmptyContinuations {
    /**
     * A zero-length array cannot change, so this one instance can be shared instead of allocating
     * new ones.
     */
    public static final V.d_2[] EMPTY_CONTINUATIONS = new V.d_2[0];
}
