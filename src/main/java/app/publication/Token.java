/*
 * Reads a TextItem as a marker token, under token names, for UsfmReader.tokenize.
 */
package app.publication;

/**
 * A text item seen as a marker token: the marker, its value (the number of a "v" or "c"
 * marker) and whether it closes a character style ("\wj*").
 */
public class Token extends TextItem {

    public Token(String marker, String value, String text) {
        super(marker, value, text);
    }

    public String getMarker() {
        return getTag();
    }

    public String getValue() {
        return getNumber();
    }

    public boolean isEndMarker() {
        // Only the tag is tested, e.g. "wj*" is an end marker and "wj" is not.
        return getTag().endsWith("*");
    }
}
