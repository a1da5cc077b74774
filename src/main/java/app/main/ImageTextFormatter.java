/*
 * Turns HTML or plain text into a single plain line for drawing on an image, e.g.
 * "<b>In</b>&nbsp;the\n beginning" becomes "In the beginning"; null becomes "".
 */
package app.main;

import android.text.Html;

/**
 * Gives the text to put on an image in one form whatever its source: a verse rendered as HTML or
 * selected text, as plain text on one line.
 */
public class ImageTextFormatter {
    public static String format(String text) {
        if (text == null) {
            return "";
        }
        String plain = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString();
        // Non-breaking spaces are turned into normal spaces first so the whitespace collapse and
        // the trim also catch them.
        return plain.replace('\u00a0', ' ').replaceAll("\\s+", " ").trim();
    }
}
