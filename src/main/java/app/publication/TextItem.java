/*
 * Holds one USFM marker with its number and following text, and tells from an exact tag list
 * whether the item is shown.
 */
package app.publication;

/**
 * One marker of a book's text with what follows it, e.g. tag "v", number "16", text "For God
 * so loved..." for "\v 16 For God so loved...", or tag "s1" and text "The heading" for
 * "\s1 The heading". Footnotes and other character markers stay in the text.
 */
public class TextItem {

    /** Identification, header and comment markers, which are not shown in the text. */
    private static final String[] HIDDEN_TAGS = {"id", "ide", "usfm", "sts", "rem", "h", "toc1", "toc2", "toc3"};

    private final String tag;
    private final String number;
    private final String text;

    public TextItem(String tag, String number, String text) {
        this.tag = tag;
        this.number = number;
        this.text = text;
    }

    public String getTag() {
        return tag;
    }

    /** The style of the text is its marker. */
    public String getStyleId() {
        return tag;
    }

    /** The number after a verse or chapter marker, "" for other markers. */
    public String getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    public boolean isVisible() {
        // Matching is case-sensitive, and a null tag matches nothing, so it counts as visible.
        for (String hidden : HIDDEN_TAGS) {
            if (hidden.equals(tag)) {
                return false;
            }
        }
        return true;
    }
}
