/*
 * A raw list of TextEntry objects. add builds an entry from a key and text, appends it, and
 * returns it so the caller can keep using it.
 */
package model;

import java.util.ArrayList;

/**
 * Pieces of text in the order they were read (see TextEntry).
 */
public class MarkerList extends ArrayList {

    public TextEntry add(String key, String text) {
        TextEntry entry = new TextEntry(key, text);
        add(entry);
        return entry;
    }

    /** Drops the text read, when the book is emptied. */
    public void reset() {
        clear();
    }
}
