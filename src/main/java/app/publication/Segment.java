/*
 * A TextItem whose marker, number and text are read under paragraph and verse names.
 */
package app.publication;

/**
 * A marker of a paragraph being written and its text, e.g. "v" and "16".
 */
public class Segment extends TextItem {

    public Segment(String tag, String text) {
        // A marker given without a number gets "", as TextItem expects for markers other than "c"
        // and "v".
        super(tag, "", text);
    }

    /** A marker with its number, e.g. "v", "16" and the verse text. */
    public Segment(String tag, String number, String text) {
        super(tag, number, text);
    }

    /** The marker, e.g. "p" or "v". */
    public String getType() {
        return getTag();
    }

    public String getVerseNumber() {
        return getNumber();
    }

    public boolean hasText() {
        // Null and whitespace-only text both count as no text.
        return getText() != null && getText().trim().length() > 0;
    }
}
