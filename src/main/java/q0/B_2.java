/*
 * The constructor discards both arguments and keeps no state; K and C answer false for any cause,
 * null included.
 */
package q0;

/** Declaration of the job continuation base that ChildCancellationHandler extends. */
public class B_2 {
    public B_2(kotlin.coroutines.CoroutineContext context, kotlin.coroutines.Continuation callback) {
    }

    public boolean K(Throwable cause) {
        return false;
    }

    public boolean C(Throwable cause) {
        return false;
    }
}
