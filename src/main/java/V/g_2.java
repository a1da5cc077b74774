package V;

/** Declaration of the coroutine context type that app/flow implements and delegates to. */
public interface g_2 {
    Object fold(Object initial, d0.p_2 operation);

    b_2 get(c_2 key);

    g_2 minusKey(c_2 key);

    g_2 plus(g_2 context);

    /** An element of a context. */
    interface b_2 {
    }

    /** The key of a context element. */
    interface c_2 {
    }
}
