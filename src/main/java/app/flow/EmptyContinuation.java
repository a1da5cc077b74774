/*
 * A single shared continuation that accepts any result without acting on it, so it can be passed
 * wherever a continuation is required.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;

final class EmptyContinuation implements Continuation<Object> {
    /**
     * Singleton whose context is always EmptyCoroutineContext.INSTANCE. resumeWith discards
     * whatever it receives.
     */
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final CoroutineContext emptyContext = EmptyCoroutineContext.INSTANCE;

    /**
     * Private, so INSTANCE stays the only object of this class.
     */
    private EmptyContinuation() {
    }

    @Override
    public CoroutineContext getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object result) {
    }
}
