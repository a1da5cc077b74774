package search;

import app.booklist.BookContent;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.ResultSnippet;

/**
 * Callback that is notified while a search runs.
 *
 */
public interface SearchListener {
    
    /**
     * Called before each chapter is searched.
     */
    public void onParagraph(Bible defaultBook, Publication book, Chapter chapter);
    /**
     * Called as each book is entered; for an unloaded book this comes before its pages are read.
     */
    public void onVerse(Bible defaultBook, Publication book);
    /**
     * Given null at the start of each book, so the listener must allow null.
     */
    public void onResult(ResultSnippet result);
    
    /**
     * Returns the document used to convert the searched text.
     */
    public BookContent getCurrentDocument();
}
