/*
 * Gathers static, null-tolerant text helpers the app calls in place of the platform's throwing
 * ones. Every number reader goes through leadingDigits, then readLong, then readInt, so they share
 * one rule set: trim, an optional sign, ASCII digits only, and the default for a missing or
 * out-of-range number. The link readers likewise share linkName, and the file-name readers share
 * getFileName. Many public methods are plain aliases of one another, so a change to the shared
 * private method changes all of them at once.
 */
package app.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text helpers used throughout the app.
 *
 * Number readers (toInt, parseInt, parseIndex, parseDimension, toLong ...) read the number at the
 * start of the text and ignore what follows, such as a unit: "50dp" gives 50, "60%" gives 60 and
 * "-3" gives -3. Text that does not start with a number gives the default (0 unless one is passed).
 *
 * Links from a page arrive either bare ("B-12") or resolved against the page's base URL
 * ("file:///android_asset/B-12"); the link readers keep the part after the last '/'.
 *
 * Verse element ids in a chapter page are "v" + the verse ("v3", "v3-4"), with a phrase letter
 * ("v3a") or a part suffix ("v3+1") when a verse is split over several elements.
 */
public abstract class StringUtils {

    // ── Emptiness ─────────────────────────────────────────────────────────

    public static boolean isNullOrEmpty(String s) {
        // Whitespace is not checked here, so "  " counts as non-empty; isEmpty, isNotEmpty and
        // isNonEmpty below all inherit this rule.
        return s == null || s.length() == 0;
    }

    public static boolean isEmpty(String s) {
        return isNullOrEmpty(s);
    }

    public static boolean isNotEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    public static boolean isNonEmpty(String s) {
        return !isNullOrEmpty(s);
    }

    /** True for null, "" and text of whitespace only. */
    public static boolean isBlank(String s) {
        // String.trim drops every character up to U+0020, so control characters count as blank,
        // while a non-breaking space does not.
        return s == null || s.trim().length() == 0;
    }

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** True when the text holds at least one character that is not whitespace. */
    public static boolean hasText(String s) {
        return !isBlank(s);
    }

    public static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /** Like String.valueOf: null gives "null". */
    public static String valueOf(String s) {
        return String.valueOf(s);
    }

    public static String booleanToString(boolean value) {
        return value ? "true" : "false";
    }

    // ── Numbers ───────────────────────────────────────────────────────────

    /**
     * The number at the start of the text (after leading whitespace, with an optional sign), as
     * text; null when there is none.
     */
    private static String leadingDigits(String s) {
        if (s == null) {
            return null;
        }
        String text = s.trim();
        int i = 0;
        if (i < text.length() && (text.charAt(i) == '-' || text.charAt(i) == '+')) {
            i++;
        }
        int start = i;
        while (i < text.length() && text.charAt(i) >= '0' && text.charAt(i) <= '9') {
            i++;
        }
        // "  -12px" trims to "-12px" and gives "-12"; a sign alone, "px12" and "" have no digit
        // right after the optional sign and give null.
        if (i == start) {
            return null;
        }
        return text.substring(0, i);
    }

    private static long readLong(String s, long defaultValue) {
        // Everything after the leading number is ignored, so "12.9" gives 12 and "1e3" gives 1.
        String digits = leadingDigits(s);
        if (digits == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(digits.startsWith("+") ? digits.substring(1) : digits);
        } catch (NumberFormatException e) {
            // too many digits for a long
            return defaultValue;
        }
    }

    private static int readInt(String s, int defaultValue) {
        // The default passes through readLong as a long and comes back unchanged; a parsed value
        // such as 3000000000 fails the range check and also gives the default rather than wrapping
        // to a negative int.
        long value = readLong(s, defaultValue);
        if (value > Integer.MAX_VALUE || value < Integer.MIN_VALUE) {
            return defaultValue;
        }
        return (int) value;
    }

    public static int toInt(String s) {
        // toInt, toIntOrDefault, both parseInt methods, parseIntOrZero, parseIndex and
        // parseDimension all return readInt and differ only in their default.
        return readInt(s, 0);
    }

    public static int toIntOrDefault(String s, int defaultValue) {
        return readInt(s, defaultValue);
    }

    public static int parseInt(String s) {
        return readInt(s, 0);
    }

    public static int parseInt(String s, int defaultValue) {
        return readInt(s, defaultValue);
    }

    public static int parseIntOrZero(String s) {
        return readInt(s, 0);
    }

    public static int parseIndex(String s) {
        return readInt(s, 0);
    }

    /** A style dimension such as "12dp" or "12px": the number, 0 when there is none. */
    public static int parseDimension(String s) {
        return readInt(s, 0);
    }

    /**
     * The long range is kept here, so "3000000000" gives 3000000000 from toLong but 0 from toInt.
     */
    public static long toLong(String s) {
        return readLong(s, 0);
    }

    /** True when the whole text (trimmed) is a whole number with an optional sign. */
    public static boolean isInteger(String s) {
        String digits = leadingDigits(s);
        // The && stops a null text before trim is reached; comparing with the trimmed length fails
        // on any trailing character, so "12 " and "+5" are true but "12a" and "1 2" are false.
        return digits != null && digits.length() == s.trim().length();
    }

    /**
     * The leading digits of the text, e.g. "3" for "3-4" or "3a"; the default as text when the
     * text does not start with a digit.
     */
    public static String getLeadingNumber(String s, int defaultValue) {
        int i = 0;
        // Unlike the readers above, this loop neither trims nor accepts a sign, so " 3", "-3" and
        // null all give the default.
        while (s != null && i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '9') {
            i++;
        }
        // The digits are returned as text, so leading zeros stay: "007b" gives "007".
        return i > 0 ? s.substring(0, i) : Integer.toString(defaultValue);
    }

    /** Start of a range such as "3-7" (3), or the number itself for "3". */
    public static int parseRangeStart(String range) {
        // readInt stops at the dash, so "3-7" gives 3, and a leading minus is read as a sign, so
        // "-3-7" gives -3.
        return readInt(range, 0);
    }

    /** End of a range such as "3-7" (7); a single number is its own end. */
    public static int parseRangeEnd(String range) {
        if (range == null) {
            return 0;
        }
        String text = range.trim();
        // The search starts at index 1 so a leading minus sign is not taken for the dash: "-3"
        // gives -3, "-3-7" and "3-7" give 7, and "3-" gives 0 because nothing follows the dash.
        int dash = text.indexOf('-', 1);
        return dash >= 0 ? readInt(text.substring(dash + 1), 0) : readInt(text, 0);
    }

    /**
     * The n-th run of digits in the text (n from 0), e.g. in "G-2-15" run 0 is 2 and run 1 is 15,
     * and in "123.5" run 0 is 123; -1 when there is no such run.
     */
    private static int digitRun(String s, int n) {
        if (s == null) {
            return -1;
        }
        int i = 0;
        int run = 0;
        while (i < s.length()) {
            if (Character.isDigit(s.charAt(i))) {
                int start = i;
                while (i < s.length() && Character.isDigit(s.charAt(i))) {
                    i++;
                }
                // Earlier runs are skipped whole and only the wanted one is parsed, so in "v3-12"
                // n = 1 walks past "3" and reads 12. A sign is never part of a run, so results are
                // never negative except the -1 for none, and a run too long for an int also gives
                // -1 through readInt's default.
                if (run == n) {
                    return readInt(s.substring(start, i), -1);
                }
                run++;
            } else {
                i++;
            }
        }
        return -1;
    }

    public static int extractFirstInt(String s) {
        return digitRun(s, 0);
    }

    public static int extractSecondInt(String s) {
        return digitRun(s, 1);
    }

    /** The number with leading zeros to at least the given width: zeroPad(7, 2) is "07". */
    public static String zeroPad(int value, int width) {
        // The sign is added after padding, so width counts digits only: zeroPad(-7, 3) gives
        // "-007", and a number already wider, such as 1234 with width 2, stays "1234".
        StringBuilder sb = new StringBuilder(Integer.toString(Math.abs(value)));
        while (sb.length() < width) {
            sb.insert(0, '0');
        }
        if (value < 0) {
            sb.insert(0, '-');
        }
        return sb.toString();
    }

    public static String padNumber(int value, int width) {
        return zeroPad(value, width);
    }

    /** A byte count for logs: "512 B", "1.5 KB", "3.2 MB", "1.1 GB". */
    public static String formatSize(long bytes) {
        // Values under 1024, negatives included, are printed as whole bytes with no decimals.
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        // Each pass divides by 1024 and moves one unit up, stopping at TB: 1536 needs one pass,
        // "1.5 KB"; 1048576 needs two, "1.0 MB"; anything past 1024 TB stays in TB, such as
        // "2048.0 TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Locale.US keeps the decimal point a dot whatever the device locale is.
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    // ── Booleans ──────────────────────────────────────────────────────────

    /** "true" or "false" in any case (trimmed); anything else gives the default. */
    public static boolean parseBoolean(String s, boolean defaultValue) {
        if (s != null) {
            String text = s.trim();
            if (text.equalsIgnoreCase("true")) {
                return true;
            }
            if (text.equalsIgnoreCase("false")) {
                return false;
            }
        }
        // Only the two words count, so "yes", "1", "" and null all give the default.
        return defaultValue;
    }

    public static boolean toBoolean(String s, boolean defaultValue) {
        return parseBoolean(s, defaultValue);
    }

    // ── Splitting and joining ─────────────────────────────────────────────

    /**
     * Splits at each separator; empty pieces are kept, so "\nA" gives "" and "A".
     */
    public static List<String> splitLines(String text, char separator) {
        List<String> lines = new ArrayList<>();
        if (text == null) {
            return lines;
        }
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator) {
                lines.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The piece after the last separator is always added, so "" gives one empty piece and
        // "a,b," gives "a", "b" and ""; only a null text gives an empty list.
        lines.add(text.substring(start));
        return lines;
    }

    /**
     * Splits at line breaks ("\r\n", "\n" or "\r"); empty lines are kept. A final line break
     * ends the last line, as in a file, so "a\nb\n" gives "a" and "b".
     */
    public static List<String> splitLines(String text) {
        // Line breaks are normalised first so "\r\n" splits once and leaves no stray "\r" or extra
        // empty line; a null text stays null here and ends up as an empty list.
        List<String> lines = splitLines(normalizeLineBreaks(text), '\n');
        // At most one trailing empty piece is dropped, and only when there are at least two:
        // "a\n\n" gives "a" and "", "\n" gives one empty line, and "" stays as one empty line.
        if (lines.size() > 1 && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    /** Splits at each separator; empty pieces are kept ("a::b" gives "a", "", "b"). */
    public static List<String> split(String text, char separator) {
        return splitLines(text, separator);
    }

    /**
     * Splits at each separator; with trim, each piece is trimmed and empty pieces are left out,
     * so "a, b,,c " gives "a", "b", "c".
     */
    public static List<String> split(String text, char separator, boolean trim) {
        List<String> parts = split(text, separator);
        if (!trim) {
            return parts;
        }
        List<String> result = new ArrayList<>();
        for (String part : parts) {
            // Pieces are trimmed before the emptiness test, so a piece of spaces only is dropped
            // too; a null text gives an empty list in both modes.
            String item = part.trim();
            if (item.length() > 0) {
                result.add(item);
            }
        }
        return result;
    }

    public static String join(List<String> items, String separator) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (int i = 0; i < items.size(); i++) {
                if (i > 0) {
                    // The separator goes only between items, so one item gets none and a null or
                    // empty list gives ""; a null element is appended as "null" by StringBuilder.
                    sb.append(separator);
                }
                sb.append(items.get(i));
            }
        }
        return sb.toString();
    }

    /** Inserts a space after every group of the given size: ("ABCDEF", 2) gives "AB CD EF". */
    public static String insertSpaces(String text, int groupSize) {
        if (text == null || groupSize <= 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            // The space goes before each character that starts a new group, so none is added at
            // the end: ("ABCDE", 2) gives "AB CD E".
            if (i > 0 && i % groupSize == 0) {
                sb.append(' ');
            }
            sb.append(text.charAt(i));
        }
        return sb.toString();
    }

    /** The first count characters (all of the text when it is shorter, "" for count <= 0). */
    public static String left(String text, int count) {
        if (text == null) {
            return null;
        }
        if (count <= 0) {
            return "";
        }
        return count >= text.length() ? text : text.substring(0, count);
    }

    // ── Text clean-up ─────────────────────────────────────────────────────

    /** "\r\n" and "\r" become "\n". */
    public static String normalizeLineBreaks(String text) {
        if (text == null) {
            return null;
        }
        // The "\r\n" pairs must be replaced first; replacing lone '\r' first would turn each
        // "\r\n" into two line breaks.
        return text.replace("\r\n", "\n").replace('\r', '\n');
    }

    /** Drops a byte order mark at the start. */
    public static String removeBom(String text) {
        // Only a mark at index 0 is removed; a mark anywhere else stays.
        if (text != null && text.length() > 0 && text.charAt(0) == '\uFEFF') {
            return text.substring(1);
        }
        return text;
    }

    public static String removeDigits(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Character.isDigit also matches decimal digits of other scripts, so those are removed
            // as well, not only 0-9.
            if (!Character.isDigit(c)) {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** True when the text is one character repeated ("---"); false for null or "". */
    public static boolean consistsOf(String text, char c) {
        if (isNullOrEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) != c) {
                return false;
            }
        }
        return true;
    }

    /** Replaces each \\uXXXX escape with its character; other text is kept as it is (null gives ""). */
    public static String decodeEscapes(String text) {
        if (text == null) {
            return "";
        }
        if (text.indexOf("\\u") < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            if (text.startsWith("\\u", i) && i + 6 <= text.length() && isHex(text, i + 2, i + 6)) {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else {
                sb.append(text.charAt(i));
                i++;
            }
        }
        return sb.toString();
    }

    /**
     * Checks from start up to but not including end; both callers make sure end is within the text
     * before calling.
     */
    private static boolean isHex(String text, int start, int end) {
        for (int i = start; i < end; i++) {
            if (Character.digit(text.charAt(i), 16) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Undoes JavaScript's escape(): "%XX" and "%uXXXX" become their characters; a '%' that starts
     * no such escape is kept.
     */
    public static String unescape(String text) {
        if (text == null || text.indexOf('%') < 0) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text.length());
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            // The four-digit %u form is tried first, so "%u00e9" becomes "é" instead of a kept '%'
            // followed by "u00e9"; "%41" gives "A", "50%" and "%G1" stay as they are, and a '+' is
            // never turned into a space.
            if (c == '%' && i + 6 <= text.length() && text.charAt(i + 1) == 'u' && isHex(text, i + 2, i + 6)) {
                sb.append((char) Integer.parseInt(text.substring(i + 2, i + 6), 16));
                i += 6;
            } else if (c == '%' && i + 3 <= text.length() && isHex(text, i + 1, i + 3)) {
                sb.append((char) Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 3;
            } else {
                sb.append(c);
                i++;
            }
        }
        return sb.toString();
    }

    /** Keeps letters, digits, '_', '-' and '.', so the name is safe in a file name. */
    public static String toSafeName(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            // Character.isLetterOrDigit accepts letters and digits of any script, and everything
            // else, spaces and '/' included, is dropped: "my file/1.txt" gives "myfile1.txt", and
            // a name made only of dropped characters gives "".
            if (Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.') {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /** A locale name in the form HTML's lang attribute takes: "en_US" gives "en-US". */
    public static String toLanguageCode(String language) {
        if (language == null) {
            return null;
        }
        // Outer spaces are trimmed as well; case is not changed, so "en_us" gives "en-us".
        return language.trim().replace('_', '-');
    }

    /** Sort key of a search term: its length, so longer terms sort after shorter ones. */
    public static int sortKey(String term) {
        // A null term gets 0, the same key as "".
        return term == null ? 0 : term.length();
    }

    /** A word of letters and digits (and combining marks) only: the page's verse and heading ids "3" and "s1", not "plan-progress". */
    public static boolean isSimpleWord(String word) {
        if (isNullOrEmpty(word)) {
            return false;
        }
        for (int i = 0; i < word.length(); i++) {
            char c = word.charAt(i);
            int type = Character.getType(c);
            // Non-spacing and combining spacing marks are let through so words whose vowels or
            // accents are separate marks still count; any space, punctuation or '-' makes the word
            // fail.
            if (!Character.isLetterOrDigit(c) && type != Character.NON_SPACING_MARK && type != Character.COMBINING_SPACING_MARK) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the first character with a strong direction is left to right (e.g. Latin); false
     * when it is right to left or when the text has no such character.
     */
    public static boolean isLeftToRight(String text) {
        if (text == null) {
            return false;
        }
        // Characters with weak or no direction, such as digits, spaces and punctuation, are
        // skipped, so "12, abc" is left to right because of 'a', while text of digits only, and
        // "", give false.
        for (int i = 0; i < text.length(); i++) {
            byte dir = Character.getDirectionality(text.charAt(i));
            if (dir == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return true;
            }
            if (dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT || dir == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return false;
            }
        }
        return false;
    }

    /** A CSS colour that android.graphics.Color.parseColor accepts ("#RRGGBB", "#AARRGGBB", "red" ...). */
    public static boolean isValidColor(String color) {
        // Blank text is refused before parseColor is called; parseColor throws
        // IllegalArgumentException for a colour it cannot read, and that exception becomes false.
        if (isBlank(color)) {
            return false;
        }
        try {
            android.graphics.Color.parseColor(color);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ── Verse ids ─────────────────────────────────────────────────────────

    /** The chapter page's verse elements: "3", "3-4", "3a", "3+1" are verse ids; "s1", "" and null are not. */
    public static boolean isVerseId(String id) {
        // Only the first character is tested, so any id starting with a digit counts, "3xyz"
        // included, and Character.isDigit also accepts digits of other scripts.
        return id != null && !id.isEmpty() && Character.isDigit(id.charAt(0));
    }

    /** The verse id without phrase letter or part suffix: "3a" and "3+1" give "3". */
    public static String baseVerseId(String id) {
        if (id == null) {
            return null;
        }
        String result = id;
        // The part suffix is cut first, then trailing letters: "3-4b+2" loses "+2" and then "b",
        // giving "3-4".
        int plus = result.indexOf('+');
        if (plus >= 0) {
            result = result.substring(0, plus);
        }
        int end = result.length();
        // end > 1 always keeps the first character, so a letters-only id such as "ab" gives "a",
        // while "" and "+1" give "".
        while (end > 1 && Character.isLetter(result.charAt(end - 1))) {
            end--;
        }
        return result.substring(0, end);
    }

    // ── Links ─────────────────────────────────────────────────────────────

    /** The part of a page link after the last '/' (the whole link when it has none), trimmed. */
    private static String linkName(String link) {
        if (link == null) {
            return "";
        }
        // A link ending in '/' gives "", and a link with no '/' is only trimmed: "  R-12 " gives
        // "R-12".
        int slash = link.lastIndexOf('/');
        return (slash >= 0 ? link.substring(slash + 1) : link).trim();
    }

    /** A page link reduced to its action, e.g. "file:///android_asset/R-12" gives "R-12". */
    public static String normalize(String link) {
        // normalize, normalizeLink, cleanLink and extractAction all return linkName and differ
        // only in name.
        return linkName(link);
    }

    public static String normalizeLink(String link) {
        return linkName(link);
    }

    public static String cleanLink(String link) {
        return linkName(link);
    }

    public static String extractAction(String link) {
        return linkName(link);
    }

    /**
     * The target of a link tapped in a page: web, mail and phone links are returned whole, a link
     * inside the app is reduced to its action ("file:///android_asset/SELECT-v3" gives "SELECT-v3").
     */
    public static String getLinkTarget(String url) {
        if (url == null) {
            return "";
        }
        // Locale.ROOT keeps the lower-casing independent of the device language; the scheme test
        // ignores case, but the URL is returned in its own case.
        String lower = url.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://") || lower.startsWith("mailto:") || lower.startsWith("tel:")) {
            return url;
        }
        // Any other text, whatever its scheme, keeps only the part after its last '/'.
        return linkName(url);
    }

    // ── File names in paths and URLs ──────────────────────────────────────

    /** The last part of a path or URL ('/' or '\\' separated), without a query or fragment. */
    public static String getFileName(String path) {
        if (path == null) {
            return null;
        }
        String result = path;
        // A '?' or '#' is cut only when the text has "://", so in a plain path such as "a/b?c.txt"
        // the '?' stays in the name, giving "b?c.txt".
        if (result.contains("://")) {
            int cut = indexOfAny(result, "?#");
            if (cut >= 0) {
                result = result.substring(0, cut);
            }
        }
        // Both separators are tried and the later one wins, so "a\b/c.mp3" gives "c.mp3", and a
        // path ending in a separator gives "".
        int slash = Math.max(result.lastIndexOf('/'), result.lastIndexOf('\\'));
        return slash >= 0 ? result.substring(slash + 1) : result;
    }

    private static int indexOfAny(String text, String chars) {
        // One scan from the start; the first character found in chars decides, and -1 means none
        // occurs.
        for (int i = 0; i < text.length(); i++) {
            if (chars.indexOf(text.charAt(i)) >= 0) {
                return i;
            }
        }
        return -1;
    }

    public static String getFilename(String path) {
        // getFilename, fileName and fileNameOf only pass the path on to getFileName.
        return getFileName(path);
    }

    public static String fileName(String path) {
        return getFileName(path);
    }

    public static String fileNameOf(String url) {
        return getFileName(url);
    }

    /** The file name without its extension: "audio/B01___01.mp3" gives "B01___01". */
    public static String getBaseName(String path) {
        // getFileName runs first so a dot in a folder name cannot be taken for the extension;
        // ".hidden" gives "" and "a.tar.gz" gives "a.tar".
        return removeExtension(getFileName(path));
    }

    /** The extension after the last '.' of the file name, without the dot; "" when there is none. */
    public static String getFileExtension(String path) {
        String name = getFileName(path);
        if (name == null) {
            return "";
        }
        // The last dot decides: "a.tar.gz" gives "gz", "name." gives "" and a null path gives "".
        int dot = name.lastIndexOf('.');
        return dot >= 0 ? name.substring(dot + 1) : "";
    }

    public static String getExtension(String path) {
        return getFileExtension(path);
    }

    /** The path without the extension of its file name: "a/b.apk" gives "a/b". */
    public static String removeExtension(String path) {
        if (path == null) {
            return null;
        }
        int dot = path.lastIndexOf('.');
        int slash = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        // The dot must come after the last separator: "dir.v2/file" has its dot in the folder and
        // comes back unchanged, and with no dot -1 is not greater than -1, so nothing is cut.
        return dot > slash ? path.substring(0, dot) : path;
    }

    /** '\\' becomes '/', and repeated '/' are joined (a scheme's "://" is kept); null gives "". */
    public static String normalizePath(String path) {
        if (path == null) {
            return "";
        }
        // Surrounding spaces are trimmed before the separators are changed.
        String result = path.trim().replace('\\', '/');
        int scheme = result.indexOf("://");
        String head = scheme >= 0 ? result.substring(0, scheme + 3) : "";
        String tail = scheme >= 0 ? result.substring(scheme + 3) : result;
        // The loop is needed because one replace can leave pairs behind: the matches do not
        // overlap, so "///" becomes "//" after one pass and "/" after the second.
        while (tail.contains("//")) {
            tail = tail.replace("//", "/");
        }
        return head + tail;
    }
}
