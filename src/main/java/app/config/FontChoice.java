/*
 * Two values; FontSelection holds one of them and starts at ALL_FONTS.
 */
package app.config;

/**
 * The fonts a book offers: all the app's fonts or a chosen list.
 */
public enum FontChoice {
    ALL_FONTS, SELECTED_FONTS
}
