/*
 * Holds two helpers: a process-wide counter for fragment ids, and an escaper that makes text fit
 * inside a JavaScript string literal, as DownloadManager.call uses it.
 */
package app.util;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers for screens.
 */
public abstract class UiUtils {
    /**
     * The counter starts at 0, so the first id is 1; incrementAndGet gives concurrent callers
     * distinct ids.
     */
    private static final AtomicInteger fragmentIds = new AtomicInteger();

    /** A new id for a fragment instance: 1, 2, 3 ... for the life of the process. */
    public static int nextFragmentId() {
        return fragmentIds.incrementAndGet();
    }

    /** The text escaped to sit inside a JavaScript string literal in single or double quotes. */
    public static String escapeJsString(String text) {
        // Null gives an empty string, so a caller can always wrap the result in quotes.
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                case '<': sb.append("\\u003c"); break;
                case '\u2028': sb.append("\\u2028"); break;
                case '\u2029': sb.append("\\u2029"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
