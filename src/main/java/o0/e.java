package o0;

/** Declaration of the flow type that FusibleFlow extends. */
public interface e {
}
