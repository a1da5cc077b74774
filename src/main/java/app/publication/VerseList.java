/*
 * An ordered list of labels with lookups that compare each label's getVerse using equals. Every
 * lookup scans the whole list, and none of them change it.
 */
package app.publication;

import java.util.ArrayList;

/**
 * The labels of an audio timing file in file order.
 */
public class VerseList extends ArrayList<VerseWriter> {

    /** The first label of the verse, null if none. */
    public VerseWriter findVerseByNumber(String verse) {
        // Stops at the first match, so a verse split into phrases returns its earliest phrase.
        for (VerseWriter writer : this) {
            if (writer.getVerse().equals(verse)) {
                return writer;
            }
        }
        return null;
    }

    /** The last label of the verse, null if none. */
    public VerseWriter lastVerseOf(String verse) {
        // Walks the whole list and overwrites result on every match, so the label that comes last
        // in file order wins.
        VerseWriter result = null;
        for (VerseWriter writer : this) {
            if (writer.getVerse().equals(verse)) {
                result = writer;
            }
        }
        return result;
    }

    /** All labels of the verse (its phrases), in order. */
    public VerseList findVerse(String verse) {
        // Always returns a new list, which is empty rather than null when no label matches.
        VerseList result = new VerseList();
        for (VerseWriter writer : this) {
            if (writer.getVerse().equals(verse)) {
                result.add(writer);
            }
        }
        return result;
    }

    public VerseWriter getFirstVerse() {
        // Returns null for an empty list instead of letting get(0) throw
        // IndexOutOfBoundsException.
        return isEmpty() ? null : get(0);
    }

    public VerseWriter getLastVerse() {
        return isEmpty() ? null : get(size() - 1);
    }
}
