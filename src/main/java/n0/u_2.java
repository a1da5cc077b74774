package n0;

/** Declaration of the suspending one-argument function that FunctionCollector calls. */
public interface u_2 {
    Object d(Object value, kotlin.coroutines.Continuation completion);
}
