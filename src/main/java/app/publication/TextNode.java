package app.publication;

/**
 * A note's text (a footnote or cross reference) being written.
 */
public class TextNode extends ContentNode {

    public TextNode(Publication publication, String text) {
        super(publication, text);
    }
}
