package W;

/** Holds the marker a suspending call returns when it suspends. */
public abstract class b_2 {
    private static final Object SUSPENDED = new Object();

    public static Object c() {
        return SUSPENDED;
    }
}
