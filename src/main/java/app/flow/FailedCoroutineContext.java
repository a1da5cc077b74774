package app.flow;

/**
 * Context that delegates to another context and carries a failure cause.
 */
public final class FailedCoroutineContext implements V.g_2 {
    public final Throwable cause;
    /**
     * Every operation below forwards to this context. None of them consults cause.
     */
    private final V.g_2 context;

    /**
     *
     * @param cause the cause of the failure
     * @param context the context to delegate to
     */
    public FailedCoroutineContext(Throwable cause, V.g_2 context) {
        this.cause = cause;
        this.context = context;
    }

    @Override
    public Object fold(Object initial, d0.p_2 operation) {
        return context.fold(initial, operation);
    }

    @Override
    public V.g_2.b_2 get(V.g_2.c_2 key) {
        return context.get(key);
    }

    /**
     * minusKey and plus return the wrapped context's result, so the value returned no longer
     * carries cause.
     */
    @Override
    public V.g_2 minusKey(V.g_2.c_2 key) {
        return context.minusKey(key);
    }

    @Override
    public V.g_2 plus(V.g_2 context) {
        return this.context.plus(context);
    }
}
