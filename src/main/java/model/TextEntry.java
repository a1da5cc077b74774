/*
 * Pairs an unchangeable key with its text. getChapterId returns the key whatever it stands for,
 * and isIncluded treats only null text as absent, so an empty string still counts as included.
 */
package model;

/**
 * A piece of text under a key: a chapter of a book file under its chapter number, or a
 * "\marker value" line of an audio timing file under the marker name.
 */
public class TextEntry {

    private final String key;
    private final String text;

    public TextEntry(String key, String text) {
        this.key = key;
        this.text = text;
    }

    public String getChapterId() {
        return key;
    }

    public String getText() {
        return text;
    }

    /** An entry without text is left out. */
    public boolean isIncluded() {
        return text != null;
    }
}
