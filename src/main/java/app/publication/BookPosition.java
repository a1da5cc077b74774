package app.publication;

/**
 * A place in the library: a book collection, a book of it and a page of the book. The page (or
 * the book) may be missing, e.g. before a book is opened.
 */
public class BookPosition {

    private final Bible book;
    private final Publication publication;
    private Chapter chapter;

    public BookPosition(Bible book, Publication publication, Chapter chapter) {
        this.book = book;
        this.publication = publication;
        this.chapter = chapter;
    }

    public Bible getBook() {
        return book;
    }

    public Bible getBible() {
        return book;
    }

    public Publication getPublication() {
        return publication;
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    public boolean hasChapter() {
        return chapter != null;
    }
}
