package app.flow;

final class EmptyContinuation implements V.d_2 {
    /**
     * Singleton whose context is always V.h_2.e. resumeWith discards whatever it receives.
     */
    public static final EmptyContinuation INSTANCE = new EmptyContinuation();
    private static final V.g_2 emptyContext = V.h_2.e;

    private EmptyContinuation() {
    }

    @Override
    public V.g_2 getContext() {
        return emptyContext;
    }

    @Override
    public void resumeWith(Object obj) {
    }
}
