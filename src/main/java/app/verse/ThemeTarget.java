/*
 * ContentLink starts both of its targets at DEFAULT, and its background and padding setters switch
 * them to CUSTOM.
 */
package app.verse;

/**
 * Where a contents item takes its background or padding from: the theme (DEFAULT), its own
 * values (CUSTOM), or none at all (NONE).
 */
public enum ThemeTarget {
    DEFAULT,
    CUSTOM,
    NONE
}
