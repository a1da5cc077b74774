package q0;

/** Declaration of the job continuation base that ChildCancellationHandler extends. */
public class B_2 {
    public B_2(V.g_2 context, V.d_2 callback) {
    }

    public boolean K(Throwable cause) {
        return false;
    }

    public boolean C(Throwable cause) {
        return false;
    }
}
