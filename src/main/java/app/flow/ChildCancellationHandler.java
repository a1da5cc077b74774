/*
 * Passes the context and continuation straight to the superclass constructor; K returns whatever C
 * gives for the same cause.
 */
package app.flow;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import q0.B_2;

final class ChildCancellationHandler extends B_2 {
    public ChildCancellationHandler(CoroutineContext context, Continuation callback) {
        super(context, callback);
    }

    @Override
    public boolean K(Throwable cause) {
        return C(cause);
    }
}
