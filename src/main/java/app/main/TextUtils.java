/*
 * Plain-text helpers for the share screens.
 */
package app.main;

import android.text.Html;

/**
 * Text helpers of the share screens.
 */
public abstract class TextUtils {

    /** The text of an HTML fragment, without its tags and entities. */
    public static String toPlainText(String html) {
        // Leading and trailing whitespace is trimmed; inner line breaks and spaces are kept as
        // they are.
        return Html.fromHtml(html).toString().trim();
    }
}
