package app.model2;

/**
 * ShadowEffect — effect drawn behind text: none, an offset shadow, or a glow around it.
 */
public enum ShadowEffect {
    NONE,
    SHADOW,
    GLOW
}
