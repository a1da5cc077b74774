/*
 * Hands a book to the activity's controller to be prepared, and picks the collection passed with
 * it: the caller's collection when one is given, otherwise the one the library reports as holding
 * the book.
 */
package app.main;

import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.ScriptureReader;

/**
 * Makes a chapter's audio ready before the viewer plays it: its book (with the audio files and
 * timings the book file names) is read.
 */
public class ChapterAudioHelper {
    private final BaseActivity activity;
    private final ScriptureReader library;

    public ChapterAudioHelper(BaseActivity activity, ScriptureReader library) {
        this.activity = activity;
        this.library = library;
    }

    public void prepare(Bible collection, Publication book, Chapter chapter) {
        // A null collection is looked up through library.getCollectionOf, so callers may omit it.
        activity.getController().prepareBook(collection != null ? collection : library.getCollectionOf(book), book);
    }
}
