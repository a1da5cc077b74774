/*
 * Callback that receives the book and the chapter that was viewed.
 */
package app.tracking;

import app.publication.Chapter;
import app.publication.Publication;

/** Hears that a chapter of a book was looked at (the contents' verse of the day). */
public interface VisitTracker {
    void track(Publication publication, Chapter chapter);
}
