/*
 * Adds to ContentNode the caller mark that the text shows for a note.
 */
package app.publication;

/**
 * A note's text (a footnote or cross reference) being written.
 */
public class TextNode extends ContentNode {

    private final String marker;

    public TextNode(Publication publication, String text) {
        // Without a marker the caller is "", never null.
        this(publication, text, "");
    }

    /** A note with the caller shown for it in the text, e.g. "a" or "*". */
    public TextNode(Publication publication, String text, String marker) {
        super(publication, text);
        this.marker = marker;
    }

    public String getMarker() {
        return marker;
    }
}
