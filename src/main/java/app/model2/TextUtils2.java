/*
 * Static prefix tests on selector strings, with one rule for null per method: isIgnored gives true
 * for null, and the other two give false.
 */
package app.model2;

/**
 * Kinds of style selectors in the app's style sheet. Selectors starting "ui." style the app's own
 * screens (bars, buttons, selectors) and are not written into a page's CSS; selectors starting
 * "span." style inline text markup (e.g. "span.wj").
 */
public abstract class TextUtils2 {

    /** A selector of the app's screens ("ui.bar.action"). */
    public static boolean isSystemSelector(String selector) {
        // startsWith is case-sensitive, so "UI.bar" is not a system selector.
        return selector != null && selector.startsWith("ui.");
    }

    /** A selector that no page's CSS gets: none, or one of the app's screens. */
    public static boolean isIgnored(String selector) {
        return selector == null || isSystemSelector(selector);
    }

    /** A selector of inline text markup ("span.wj", "span.nd"). */
    public static boolean isMarkup(String selector) {
        // The dot is part of the prefix, so a bare "span" does not count as markup.
        return selector != null && selector.startsWith("span.");
    }
}
