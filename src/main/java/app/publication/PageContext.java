package app.publication;

/**
 * The page a book view shows, as a position whose page changes as the reader turns pages.
 */
public class PageContext extends BookPosition {

    public PageContext(Publication element, Chapter chapter) {
        this(null, element, chapter);
    }

    public PageContext(Bible book, Publication element, Chapter chapter) {
        super(book, element, chapter);
    }

    public Publication getElement() {
        return getPublication();
    }
}
