/*
 * Names the two kinds of short text shown over a page.
 */
package app.popup;

/**
 * A short text shown over the page: a footnote or a cross reference.
 */
public class FootnotePopup {
    public enum Kind {
        FOOTNOTE,
        CROSS_REFERENCE
    }
}
