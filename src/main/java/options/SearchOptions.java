/*
 * Turns a user's search into a regular expression and its flags. getPattern quotes the trimmed
 * query so its characters match literally and, for whole words, adds boundaries made of letters
 * and digits. setQuery lets the caller swap in a changed query before the pattern is built, and
 * recordMatch counts each match.
 */
package options;

import java.util.regex.Pattern;

/**
 * A search as the user asked for it: the words, whether they must stand as whole words, and
 * whether accents must match. It counts the matches as the search finds them.
 */
public class SearchOptions {

    /** A letter or digit, which a whole word must not run on into. */
    private static final String WORD_CHAR = "[\\p{L}\\p{N}]";

    private String query;
    private final boolean wholeWords;
    private final boolean keepAccents;
    private int matchCount = 0;

    public SearchOptions(String query, boolean wholeWords, boolean keepAccents) {
        this.query = query;
        this.wholeWords = wholeWords;
        this.keepAccents = keepAccents;
    }

    public String getQuery() {
        return query;
    }

    /** The query as the text is searched (see search.SearchRunner: without accents kept, it loses them too). */
    public void setQuery(String query) {
        this.query = query;
    }

    /**
     * The query as a pattern, taken literally. For whole words the match is group 2, with the
     * character before it (group 1) and an empty group 3 kept round it as context.
     */
    public String getPattern() {
        // Pattern.quote makes ".", "*" and similar characters plain text, and trimming drops
        // leading and trailing spaces.
        String words = Pattern.quote(query.trim());
        if (wholeWords) {
            // Group 1 needs the start of the line or a character that is not a letter or digit
            // before the word, and the lookahead forbids a letter or digit after it; "lord"
            // matches in "the lord," but not in "landlord" or "lords".
            return "(^|[^\\p{L}\\p{N}])(" + words + ")((?!" + WORD_CHAR + "))";
        }
        return "(" + words + ")";
    }

    /** Case is ignored, in every script. */
    public int getFlags() {
        return Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
    }

    /** False when accents are removed from the text before it is searched. */
    public boolean keepAccents() {
        return keepAccents;
    }

    /**
     * Context is kept only for whole-word searches, because only their pattern carries the
     * neighbouring-character groups.
     */
    public boolean isKeepContext() {
        return wholeWords;
    }

    public void recordMatch() {
        matchCount++;
    }
}
