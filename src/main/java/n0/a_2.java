package n0;

/** What a flow buffer does when it overflows. */
public enum a_2 {
    SUSPEND,
    DROP_OLDEST,
    DROP_LATEST
}
