package app.flow;

public final class NoOpCollector implements o0.f_2 {
    public static final NoOpCollector INSTANCE = new NoOpCollector();

    private NoOpCollector() {
    }

    @Override
    public Object emit(Object obj, V.d_2 continuation) {
        // Ignores every value and returns R.s_2.a straight away.
        return R.s_2.a;
    }
}
