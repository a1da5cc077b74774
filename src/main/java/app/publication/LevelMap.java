package app.publication;

import java.util.ArrayList;

/**
 * The timing labels (VerseWriter) of a page, in file order. The n-th phrase of a verse (from 0)
 * is labelled "a", "b", ... "z", "aa", "ab", ...
 */
public class LevelMap extends ArrayList {

    /** The first label (VerseWriter) of the verse, null if none. */
    public VerseWriter getEntry(String verse) {
        for (Object item : this) {
            if (((VerseWriter) item).getChapter().equals(verse)) {
                return (VerseWriter) item;
            }
        }
        return null;
    }

    /** True when the verse is timed phrase by phrase (the page's labels are all of its chapter). */
    public boolean hasPhrases(String verse, String chapter) {
        for (Object item : this) {
            VerseWriter writer = (VerseWriter) item;
            if (writer.getChapter().equals(verse) && writer.getLevel() == ParseLevel.PHRASE_LEVEL) {
                return true;
            }
        }
        return false;
    }

    public boolean hasPhraseLevel() {
        for (Object item : this) {
            if (((VerseWriter) item).getLevel() == ParseLevel.PHRASE_LEVEL) {
                return true;
            }
        }
        return false;
    }

    /** True when headings are timed too, so the page's headings need ids. */
    public boolean needsAnchor() {
        for (Object item : this) {
            if (((VerseWriter) item).getLevel() == ParseLevel.HEADING_LEVEL) {
                return true;
            }
        }
        return false;
    }

    /** The label of that key (e.g. "3b"), null if none. */
    public VerseWriter findWriter(String key) {
        int index = resolveIndex(key, null, 0);
        return index >= 0 ? (VerseWriter) get(index) : null;
    }

    /**
     * The position of the label of that key, looked for from the given position on; the
     * previous key is not needed to find it. -1 if none.
     */
    public int resolveIndex(String key, String previousKey, int start) {
        for (int i = Math.max(0, start); i < size(); i++) {
            if (((VerseWriter) get(i)).getKey().equals(key)) {
                return i;
            }
        }
        return -1;
    }

    /** The label at that position, null outside the list. */
    public VerseWriter getWriter(int index) {
        return index >= 0 && index < size() ? (VerseWriter) get(index) : null;
    }

    public static String toLabel(int index) {
        StringBuilder label = new StringBuilder();
        int n = index;
        do {
            label.insert(0, (char) ('a' + n % 26));
            n = n / 26 - 1;
        } while (n >= 0);
        return label.toString();
    }
}
