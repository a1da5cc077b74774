package o0;

/** Declaration of the flow collector type. */
public interface f_2 {
    Object emit(Object value, V.d_2 completion);
}
