package V;

/** The empty context; e is its one instance. */
public final class h_2 implements g_2 {
    public static final h_2 e = new h_2();

    private h_2() {
    }

    @Override
    public Object fold(Object initial, d0.p_2 operation) {
        return initial;
    }

    @Override
    public b_2 get(c_2 key) {
        return null;
    }

    @Override
    public g_2 minusKey(c_2 key) {
        return this;
    }

    @Override
    public g_2 plus(g_2 context) {
        return context;
    }
}
