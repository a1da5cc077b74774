/*
 * Holds the font choice, the list of chosen fonts and the picked font name. The name is never
 * null, because both the initial value and the setter turn null into an empty string.
 */
package app.config;

import java.util.ArrayList;
import java.util.List;

/**
 * The fonts a book offers: all the app's fonts, or a chosen list of them, and the one the reader
 * picked from it.
 */
public class FontSelection {
    private FontChoice choice = FontChoice.ALL_FONTS;
    /**
     * Final, and getFonts returns this same list, so callers fill the chosen fonts in place.
     */
    private final List<String> fonts = new ArrayList<>();
    private String fontName = "";

    public FontChoice getChoice() {
        return choice;
    }

    /** The chosen fonts (SELECTED_FONTS). */
    public List<String> getFonts() {
        return fonts;
    }

    public String getFontName() {
        return fontName;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName != null ? fontName : "";
    }
}
