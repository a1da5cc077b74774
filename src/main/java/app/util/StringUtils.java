package app.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers used throughout the app.
 */
public abstract class StringUtils {

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isNotEmpty(String s) {
        return !isNullOrEmpty(s);
    }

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
        lines.add(text.substring(start));
        return lines;
    }
}
