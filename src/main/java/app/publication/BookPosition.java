/*
 * Holds a place in the library. The Bible and Publication are fixed at construction, while the
 * Chapter and the scan index can change. setChapter leaves the index as it is, so a caller moving
 * to another page must reset the index itself.
 */
package app.publication;

/**
 * A place in the library: a book collection, a book of it and a page of the book. The page (or
 * the book) may be missing, e.g. before a book is opened.
 */
public class BookPosition {

    private final Bible book;
    private final Publication publication;
    private Chapter chapter;
    /**
     * Starts at 0, the first segment.
     */
    private int index;

    public BookPosition(Bible book, Publication publication, Chapter chapter) {
        this.book = book;
        this.publication = publication;
        this.chapter = chapter;
    }

    public Bible getBook() {
        return book;
    }

    /**
     * Returns the same field as getBook.
     */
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

    /** Where a scan of the page's segments has got to (the next segment to look at). */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
