/*
 * Pairs a reference key with its verse text, which stays null until set. isCached tells the two
 * states apart.
 */
package app.cache;

import app.publication.Reference;

/**
 * The verse a contents screen's verse item quotes: its key (the reference, e.g. "C01.JHN.3.16"),
 * and its text once loaded (ContentCache.fetch gives the entry of a key; app.loader.VerseLoader
 * fills it).
 */
public class VerseEntry {
    private final String key;
    private String text;

    public VerseEntry(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public Reference getReference() {
        // Builds a new Reference from the key on each call and keeps none.
        return new Reference(key);
    }

    /** The verse text has been loaded. */
    public boolean isCached() {
        return text != null;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
