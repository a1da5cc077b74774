/*
 * Holds one scripture reference and reads it from either text form, the stored form split on "|"
 * or "/", the display form split at the first space and colons. All verse input passes through
 * setVerses, which derives endVerse from the verse text. So any code that sets endVerse itself
 * must run after setVerses. The many getters and has-methods are other names over the same few
 * fields. format() writes the stored form that the String constructor reads back.
 */
package app.publication;

import app.util.StringUtils;

/**
 * A scripture reference: book collection, book, chapter (or chapter range) and verses.
 * Two text forms are read: the stored form "C01|JHN|3|16-18" (collection, book, chapter,
 * verses; format() writes it back) and the display form "JHN 3:16-18" (getDisplayText()).
 */
public class Reference {

    private String collectionId = "";
    private String bookId = "";
    /**
     * 0 means no chapter, which is also what getCount, getRangeText and format test for.
     */
    private int chapter = 0;
    /**
     * 0, or any value not above chapter, means no chapter range.
     */
    private int endChapter = 0;
    private String verses = "";
    /**
     * 0 unless the verse text or a cross-chapter display form gives a last verse beyond the first.
     */
    private int endVerse = 0;
    private String source = "";

    public Reference() {
    }

    public Reference(String text) {
        parse(text);
    }

    public Reference(String collectionId, String bookId, int chapter) {
        this(collectionId, bookId, chapter, "");
    }

    public Reference(String bookId, int chapter, String verses) {
        this("", bookId, chapter, verses);
    }

    /**
     * Null ids are stored as "", so the has-methods only need an emptiness test.
     */
    public Reference(String collectionId, String bookId, int chapter, String verses) {
        this.collectionId = collectionId != null ? collectionId : "";
        this.bookId = bookId != null ? bookId : "";
        this.chapter = chapter;
        setVerses(verses);
    }

    private void parse(String text) {
        if (StringUtils.isEmpty(text)) {
            return;
        }
        // Any "|" or "/" selects the stored form even if spaces are present; "C01|JHN|3|16-18"
        // splits into C01, JHN, 3 and 16-18. The -1 limit keeps empty fields, so "C01|JHN||"
        // leaves chapter 0.
        if (text.contains("|") || text.contains("/")) { // "C01/JHN/3" as a share link gives it
            String[] parts = text.split("[|/]", -1);
            collectionId = parts[0];
            bookId = parts.length > 1 ? parts[1] : "";
            if (parts.length > 2) {
                setChapterText(parts[2]);
            }
            if (parts.length > 3) {
                setVerses(parts[3]);
            }
        } else {
            // "JHN 3:16-18": the book is the first word, the rest is chapter and verses.
            String trimmed = text.trim();
            int space = trimmed.indexOf(' ');
            // A single word, e.g. "JHN", is a book alone with chapter 0.
            if (space < 0) {
                bookId = trimmed;
                return;
            }
            bookId = trimmed.substring(0, space);
            String rest = trimmed.substring(space + 1).trim();
            int colon = rest.indexOf(':');
            // "JHN 3" or "JHN 3-4" has no colon, so the rest is a chapter or chapter range.
            if (colon < 0) {
                setChapterText(rest);
            } else {
                // leadingInt ignores anything after the digits, so "3a" gives chapter 3.
                chapter = leadingInt(rest.substring(0, colon));
                String v = rest.substring(colon + 1);
                int second = v.indexOf(':');
                // Trace of "JHN 3:16-4:2": chapter 3, v is "16-4:2", second is 4, dash is 2, so
                // verses "16", endChapter 4, endVerse 2. setVerses must come first because it
                // resets endVerse to 0.
                if (second > 0) {
                    // "16-4:2" runs into a later chapter.
                    int dash = v.lastIndexOf('-', second);
                    setVerses(v.substring(0, Math.max(dash, 0)));
                    endChapter = leadingInt(v.substring(dash + 1, second));
                    endVerse = leadingInt(v.substring(second + 1));
                } else {
                    setVerses(v);
                }
            }
        }
    }

    /** The digits at the start of the text as a number, 0 if there are none. */
    private static int leadingInt(String text) {
        int i = 0;
        while (i < text.length() && Character.isDigit(text.charAt(i))) {
            i++;
        }
        // Digit runs longer than an int holds make Integer.parseInt throw NumberFormatException.
        return i > 0 ? Integer.parseInt(text.substring(0, i)) : 0;
    }

    /** "3" or a chapter range "3-4". */
    private void setChapterText(String text) {
        int dash = text.indexOf('-');
        // Requiring dash > 0 means a leading "-" is not a range; "-4" gives chapter 0.
        if (dash > 0) {
            chapter = leadingInt(text.substring(0, dash));
            endChapter = leadingInt(text.substring(dash + 1));
        } else {
            chapter = leadingInt(text);
        }
    }

    /** Verse "0" (a chapter from its start) is no verse. */
    private void setVerses(String text) {
        // Null and "0" both give "", so hasVerses is false for a whole chapter.
        verses = text != null && !text.equals("0") ? text : "";
        endVerse = 0;
        if (verses.length() > 0) {
            // The end verse is the last number of a list or range, e.g. "3-5,7" gives 7.
            String last = verses.substring(Math.max(verses.lastIndexOf(','), verses.lastIndexOf('-')) + 1);
            int end = leadingInt(last);
            // For "3-5,7" the end 7 exceeds the start 3, so endVerse is 7. A single verse such as
            // "16" (end 16, start 16) leaves endVerse at 0.
            if (end > getStartVerse()) {
                endVerse = end;
            }
        }
    }

    public boolean isValid() {
        return StringUtils.isNotEmpty(bookId);
    }

    // ----- collection -----

    public String getCollectionId() {
        return collectionId;
    }

    /**
     * Each collection getter and has-method below reads the same collectionId field.
     */
    public String getBibleId() {
        return collectionId;
    }

    public String getBibleCode() {
        return collectionId;
    }

    public String getBookCollectionId() {
        return collectionId;
    }

    public boolean hasCollection() {
        return StringUtils.isNotEmpty(collectionId);
    }

    public boolean hasCollectionId() {
        return hasCollection();
    }

    public boolean hasBibleId() {
        return hasCollection();
    }

    public boolean hasBibleCode() {
        return hasCollection();
    }

    public boolean hasBookCollection() {
        return hasCollection();
    }

    public void setBibleId(String collectionId) {
        this.collectionId = collectionId != null ? collectionId : "";
    }

    // ----- book -----

    public String getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookId;
    }

    public String getBookNumber() {
        return bookId;
    }

    public String getPublicationId() {
        return bookId;
    }

    public boolean hasBook() {
        return StringUtils.isNotEmpty(bookId);
    }

    public boolean hasBookName() {
        return hasBook();
    }

    public boolean hasPublicationId() {
        return hasBook();
    }

    /**
     * Unlike the constructor and setBibleId, the value is stored as given, with no null-to-empty
     * step.
     */
    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    // ----- chapters -----

    public int getChapter() {
        return chapter;
    }

    public int getChapterId() {
        return chapter;
    }

    public int getChapterNumber() {
        return chapter;
    }

    /**
     * Gives "0" when there is no chapter.
     */
    public String getChapterText() {
        return Integer.toString(chapter);
    }

    public String getStartChapter() {
        return getChapterText();
    }

    public int getEndChapter() {
        return endChapter;
    }

    public boolean hasChapter() {
        return chapter > 0;
    }

    public boolean hasEndChapter() {
        return endChapter > 0;
    }

    /**
     * Ranges that are equal or descending, such as "3-3", count as no range.
     */
    public boolean hasChapterRange() {
        return endChapter > chapter;
    }

    public boolean isChapterRange() {
        return hasChapterRange();
    }

    public boolean isRange() {
        return hasChapterRange();
    }

    /** The number of chapters the reference covers; 0 without a chapter. */
    public int getCount() {
        // "3-5" gives 5 - 3 + 1 = 3; a plain chapter gives 1.
        if (chapter <= 0) {
            return 0;
        }
        return hasChapterRange() ? endChapter - chapter + 1 : 1;
    }

    public void setChapter(int chapter) {
        this.chapter = chapter;
    }

    // ----- verses -----

    /** The verse text as written, e.g. "16", "3-5,7". */
    public String getVerses() {
        return verses;
    }

    public String getVerseText() {
        return verses;
    }

    public String getVerseSpec() {
        return verses;
    }

    /** The first verse number, e.g. 3 for "3-5,7"; 0 without verses. */
    public int getStartVerse() {
        return leadingInt(verses);
    }

    public int getVerse() {
        return getStartVerse();
    }

    public int getVerseStart() {
        return getStartVerse();
    }

    public String getVerseNumber() {
        return Integer.toString(getStartVerse());
    }

    /** The last verse of a range or list; 0 for a single verse or none. */
    public int getEndVerse() {
        return endVerse;
    }

    /** The last verse, which is the start verse for a single verse. */
    public int getVerseEnd() {
        return endVerse > 0 ? endVerse : getStartVerse();
    }

    public void setEndVerse(int endVerse) {
        this.endVerse = endVerse;
    }

    public boolean hasVerses() {
        return StringUtils.isNotEmpty(verses);
    }

    /**
     * Verse text that does not start with digits counts for hasVerses but not here.
     */
    public boolean hasVerse() {
        return getStartVerse() > 0;
    }

    public boolean hasEndVerse() {
        return endVerse > 0;
    }

    public boolean hasVerseRange() {
        // A list counts too: "3,7" sets endVerse 7 above start 3, so it is a range as well as a
        // list.
        return verses.contains("-") || (endVerse > getStartVerse() && getStartVerse() > 0);
    }

    public boolean hasVerseList() {
        return verses.contains(",");
    }

    public boolean isSingleVerse() {
        return hasVerse() && !hasVerseRange() && !hasVerseList();
    }

    // ----- text forms -----

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    /** "3", "3:16-18" or "3-4" (no book). */
    public String getRangeText() {
        StringBuilder text = new StringBuilder();
        // Without a chapter the result is "" even when verses are set, and getDisplayText then
        // shows only the book.
        if (chapter > 0) {
            text.append(chapter);
            if (hasVerses()) {
                text.append(':').append(verses);
            }
            // The chapter range follows the start verses, so "3:16-4:2" is rebuilt as "3:16", then
            // "-4", then ":2".
            if (hasChapterRange()) {
                text.append('-').append(endChapter);
                if (endVerse > 0) {
                    text.append(':').append(endVerse);
                }
            }
        }
        return text.toString();
    }

    /** "JHN 3:16-18". */
    public String getDisplayText() {
        String range = getRangeText();
        return range.length() > 0 ? bookId + " " + range : bookId;
    }

    /** The stored form "C01|JHN|3|16-18", read back by new Reference(String). */
    public String format() {
        StringBuilder text = new StringBuilder();
        text.append(collectionId).append('|').append(bookId);
        // Verses without a chapter are written with chapter 0, e.g. "C01|JHN|0|5". An empty
        // collection still writes its separator, "|JHN|3", which parse reads back with
        // collectionId "".
        if (chapter > 0 || hasVerses()) {
            text.append('|').append(chapter);
            if (hasChapterRange()) {
                text.append('-').append(endChapter);
            }
            if (hasVerses()) {
                text.append('|').append(verses);
            }
        }
        return text.toString();
    }

    public String getReferenceString() {
        return format();
    }

    public boolean hasReferenceString() {
        return isValid();
    }

    public String toPathString() {
        return format();
    }

    @Override
    public String toString() {
        return getDisplayText();
    }

    /**
     * Null until set; it is not part of format() or the display text.
     */
    private String elementId;

    /** The page element the reference points at (e.g. "v16" of an annotation), if any. */
    public String getElementId() {
        return elementId;
    }

    public void setElementId(String elementId) {
        this.elementId = elementId;
    }
}
