package app.publication;

/**
 * A piece of a book's text being written, with the book it comes from.
 */
public class ContentNode {

    private final Publication publication;
    private final String text;

    public ContentNode(Publication publication, String text) {
        this.publication = publication;
        this.text = text;
    }

    public Publication getPublication() {
        return publication;
    }

    public String getText() {
        return text;
    }
}
