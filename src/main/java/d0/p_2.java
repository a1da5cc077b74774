package d0;

/** Declaration of the two-argument function type that a context fold takes. */
public interface p_2 {
    Object d(Object a, Object b);
}
