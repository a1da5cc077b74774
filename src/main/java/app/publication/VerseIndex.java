/*
 * Groups timing labels into lists keyed by the value of getChapter, creating a list the first time
 * a key is seen. Lookups drop everything up to a colon, so "3:16" and "16" find the same list.
 */
package app.publication;

import java.util.HashMap;

/**
 * The labels of a chapter's audio timing file by the verse they cover, keyed by the verse number
 * ("16").
 */
public class VerseIndex extends HashMap<String, VerseList> {

    public void addVerse(VerseWriter writer) {
        String key = writer.getChapter(); // the verse number a label reads (ReferenceParser); "3a" and "3b" fall under "3"
        VerseList verses = get(key);
        if (verses == null) {
            verses = new VerseList();
            put(key, verses);
        }
        verses.add(writer);
    }

    /** The labels of a verse of the chapter, e.g. "3:16" or "16"; null when the verse has none. */
    public VerseList getVerses(String key) {
        // When there is no colon, indexOf gives -1 and substring(0) keeps the whole key. For
        // "3:16" it looks up "16".
        return get(key.substring(key.indexOf(':') + 1));
    }
}
