/*
 * Answers two questions about book codes: the paired alternate code, from a fixed two-way table,
 * and whether a code is a Bible book, which BookHelper.isNumbered decides.
 */
package app.model;

import java.util.HashMap;
import java.util.Map;

import app.publication.BookHelper;

/**
 * Book codes: which are books of the Bible, and the other code some links use for a book.
 */
public class BookIds {
    private static final Map<String, String> ALTERNATES = new HashMap<>();

    static {
        // Each pair is stored both ways, so "JOL" gives "JOE" and "JOE" gives "JOL".
        String[][] pairs = {{"JOL", "JOE"}, {"NAM", "NAH"}, {"EZK", "EZE"}, {"SNG", "SOS"},
                {"PHP", "PHI"}, {"JAS", "JAM"}, {"MRK", "MAR"}, {"JHN", "JOH"}};
        for (String[] pair : pairs) {
            ALTERNATES.put(pair[0], pair[1]);
            ALTERNATES.put(pair[1], pair[0]);
        }
    }

    /** The other code of the book (e.g. "JOE" for "JOL"); "" when it has none. */
    public static String getAlternateId(String bookId) {
        // The code is upper-cased before the lookup, so "jol" also gives "JOE"; the answer keeps
        // the table's upper case.
        String alternate = bookId != null ? ALTERNATES.get(bookId.toUpperCase()) : null;
        return alternate != null ? alternate : "";
    }

    public static boolean isScriptureBook(String bookId) {
        return BookHelper.isNumbered(bookId);
    }
}
