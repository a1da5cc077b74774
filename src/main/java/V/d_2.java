package V;

/** Declaration of the continuation type that app/flow implements (obfuscated Kotlin-internal name). */
public interface d_2 {
    g_2 getContext();

    void resumeWith(Object result);
}
