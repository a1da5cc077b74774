/*
 * Receives a loaded Bible, publication and chapter through one method.
 */
package app.booklist;

import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;

public interface VerseCallback {
    void onLoaded(Bible bible, Publication publication, Chapter verse);
}
