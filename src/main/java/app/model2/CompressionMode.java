package app.model2;

/**
 CompressionMode — compression mode option.
 */
public enum CompressionMode {
    /**
     * Carries no string value, unlike the other option enums in this package.
     */
    NONE,
    SIMPLE,
    COMPRESS
}
