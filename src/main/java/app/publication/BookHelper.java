/*
 * Builds three lookup maps from one table of book codes, English names and chapter counts, once
 * when the class loads. Every public query upper-cases the code and reads one map. Each query
 * returns a fallback for codes not in the table: 0, false, "" or the code itself. A book's
 * testament comes from its table position compared with that of MAT.
 */
package app.publication;

import java.util.HashMap;
import java.util.Map;

/**
 * The standard book codes of the Bible (as used in USFM \id lines), with their English names
 * and chapter counts, in canonical order: Old Testament GEN..MAL, New Testament MAT..REV.
 */
public class BookHelper {

    /**
     * Each entry is "code name chapters" split on single spaces, so multi-word names use
     * underscores, which become spaces in the names map; an entry's index plus one is its
     * canonical number.
     */
    private static final String[] BOOKS = {
        "GEN Genesis 50", "EXO Exodus 40", "LEV Leviticus 27", "NUM Numbers 36",
        "DEU Deuteronomy 34", "JOS Joshua 24", "JDG Judges 21", "RUT Ruth 4",
        "1SA 1_Samuel 31", "2SA 2_Samuel 24", "1KI 1_Kings 22", "2KI 2_Kings 25",
        "1CH 1_Chronicles 29", "2CH 2_Chronicles 36", "EZR Ezra 10", "NEH Nehemiah 13",
        "EST Esther 10", "JOB Job 42", "PSA Psalms 150", "PRO Proverbs 31",
        "ECC Ecclesiastes 12", "SNG Song_of_Songs 8", "ISA Isaiah 66", "JER Jeremiah 52",
        "LAM Lamentations 5", "EZK Ezekiel 48", "DAN Daniel 12", "HOS Hosea 14",
        "JOL Joel 3", "AMO Amos 9", "OBA Obadiah 1", "JON Jonah 4",
        "MIC Micah 7", "NAM Nahum 3", "HAB Habakkuk 3", "ZEP Zephaniah 3",
        "HAG Haggai 2", "ZEC Zechariah 14", "MAL Malachi 4",
        "MAT Matthew 28", "MRK Mark 16", "LUK Luke 24", "JHN John 21",
        "ACT Acts 28", "ROM Romans 16", "1CO 1_Corinthians 16", "2CO 2_Corinthians 13",
        "GAL Galatians 6", "EPH Ephesians 6", "PHP Philippians 4", "COL Colossians 4",
        "1TH 1_Thessalonians 5", "2TH 2_Thessalonians 3", "1TI 1_Timothy 6", "2TI 2_Timothy 4",
        "TIT Titus 3", "PHM Philemon 1", "HEB Hebrews 13", "JAS James 5",
        "1PE 1_Peter 5", "2PE 2_Peter 3", "1JN 1_John 5", "2JN 2_John 1",
        "3JN 3_John 1", "JUD Jude 1", "REV Revelation 22"
    };

    /**
     * Its number is 40 in this table, the index of MAT plus one, and isNewTestament compares every
     * book against it.
     */
    private static final String FIRST_NEW_TESTAMENT_BOOK = "MAT";

    /**
     * Raw maps keyed by the upper-case code, filled only by the static block and only read
     * afterwards.
     */
    private static final Map names = new HashMap();
    private static final Map chapters = new HashMap();
    private static final Map numbers = new HashMap();

    static {
        for (int i = 0; i < BOOKS.length; i++) {
            // Exactly three parts are expected; a space left inside a name would shift the count
            // into the wrong part and make Integer.valueOf throw while the class loads.
            String[] parts = BOOKS[i].split(" ");
            names.put(parts[0], parts[1].replace('_', ' '));
            chapters.put(parts[0], Integer.valueOf(parts[2]));
            numbers.put(parts[0], Integer.valueOf(i + 1));
        }
    }

    /**
     * Upper-casing makes lookups ignore case, so "jhn" finds "JHN"; null becomes "", which matches
     * no key, so every query gives its fallback.
     */
    private static String key(String bookId) {
        return bookId != null ? bookId.toUpperCase() : "";
    }

    /** True for a standard Bible book code, whose chapters are numbered. */
    public static boolean isNumbered(String bookId) {
        return names.containsKey(key(bookId));
    }

    /** The number of chapters of a standard book, 0 for any other code. */
    public static int chapterCount(String bookId) {
        Integer count = (Integer) chapters.get(key(bookId));
        return count != null ? count.intValue() : 0;
    }

    /** The English name, e.g. "John" for "JHN"; the code itself when it is not a standard book. */
    public static String getBookName(String bookId) {
        String name = (String) names.get(key(bookId));
        // The fallback is bookId as passed, so its case is kept and null gives null.
        return name != null ? name : bookId;
    }

    /** The canonical position, 1 for GEN to 66 for REV; 0 for any other code. */
    private static int getBookNumber(String bookId) {
        Integer number = (Integer) numbers.get(key(bookId));
        return number != null ? number.intValue() : 0;
    }

    public static boolean isNewTestament(String bookId) {
        // An unknown code has number 0, below 40, so it gives false; any number of 40 or more
        // gives true.
        return getBookNumber(bookId) >= getBookNumber(FIRST_NEW_TESTAMENT_BOOK);
    }

    /** "OT" or "NT" for a standard book code, "" for any other code. */
    public static String getTestament(String bookId) {
        // Checks for 0 first, because isNewTestament reports false for unknown codes, which would
        // otherwise come out as "OT".
        int number = getBookNumber(bookId);
        return number == 0 ? "" : isNewTestament(bookId) ? "NT" : "OT";
    }
}
