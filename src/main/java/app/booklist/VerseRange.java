/*
 * Parses verse text into a first and last verse number and answers whether a verse or another
 * range falls inside it. A single verse gets a first equal to its last.
 */
package app.booklist;

import app.util.StringUtils;

/**
 * A verse ("16") or a range of verses ("16-18") of a chapter.
 */
public class VerseRange {

    private final int first;
    private final int last;

    public VerseRange(String verses) {
        String text = verses != null ? verses.trim() : "";
        int dash = text.indexOf('-');
        // Only a dash after at least one character splits a range. Text such as "-5" goes whole to
        // parseInt.
        if (dash > 0) {
            first = StringUtils.parseInt(text.substring(0, dash));
            last = StringUtils.parseInt(text.substring(dash + 1));
        } else {
            first = StringUtils.parseInt(text);
            last = first;
        }
    }

    /** True for text that gives a verse or a range of verses. */
    public static boolean isValid(String verses) {
        // Each number may carry one lowercase letter, e.g. "16a-18b" is valid.
        return verses != null && verses.trim().matches("\\d+[a-z]?(-\\d+[a-z]?)?");
    }

    public boolean accepts(int verse) {
        // A first verse of zero or less accepts no verse at all.
        return first > 0 && verse >= first && verse <= last;
    }

    public boolean intersects(VerseRange other) {
        // Both ends are inclusive, so 16-18 and 18-20 intersect at verse 18.
        return other != null && first <= other.last && other.first <= last;
    }

    public boolean contains(VerseRange other) {
        return other != null && first <= other.first && other.last <= last;
    }
}
