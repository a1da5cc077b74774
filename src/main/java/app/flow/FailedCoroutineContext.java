package app.flow;

import kotlin.coroutines.CoroutineContext;
import kotlin.jvm.functions.Function2;

/**
 * Context that delegates to another context and carries a failure cause.
 */
public final class FailedCoroutineContext implements CoroutineContext {
    public final Throwable cause;
    /**
     * Every operation below forwards to this context. None of them consults cause.
     */
    private final CoroutineContext context;

    /**
     *
     * @param cause the cause of the failure
     * @param context the context to delegate to
     */
    public FailedCoroutineContext(Throwable cause, CoroutineContext context) {
        this.cause = cause;
        this.context = context;
    }

    @Override
    public <R> R fold(R initial, Function2<? super R, ? super CoroutineContext.Element, ? extends R> operation) {
        return context.fold(initial, operation);
    }

    @Override
    public <E extends CoroutineContext.Element> E get(CoroutineContext.Key<E> key) {
        return context.get(key);
    }

    /**
     * minusKey and plus return the wrapped context's result, so the value returned no longer
     * carries cause.
     */
    @Override
    public CoroutineContext minusKey(CoroutineContext.Key<?> key) {
        return context.minusKey(key);
    }

    @Override
    public CoroutineContext plus(CoroutineContext context) {
        return this.context.plus(context);
    }
}
