package app.flow;

import q0.B_2;

final class ChildCancellationHandler extends B_2 {
    public ChildCancellationHandler(V.g_2 context, V.d_2 callback) {
        super(context, callback);
    }

    /**
     * K passes the cause unchanged to C and returns its result.
     */
    @Override
    public boolean K(Throwable cause) {
        return C(cause);
    }
}
