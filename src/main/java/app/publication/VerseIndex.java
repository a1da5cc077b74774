package app.publication;

import java.util.HashMap;

/**
 * The labels of an audio timing file by the verse they cover, keyed "chapter:verse" ("3:16"),
 * or by the verse alone when the labels carry no chapter.
 */
public class VerseIndex extends HashMap<String, VerseList> {

    public void addVerse(VerseWriter writer) {
        String key = writer.getChapter().length() > 0 ? writer.getChapter() + ":" + writer.getVerse() : writer.getVerse();
        VerseList verses = get(key);
        if (verses == null) {
            verses = new VerseList();
            put(key, verses);
        }
        verses.add(writer);
    }

    /** The labels of a verse, e.g. "3:16"; null when the verse has none. */
    public VerseList getVerses(String key) {
        return get(key);
    }
}
