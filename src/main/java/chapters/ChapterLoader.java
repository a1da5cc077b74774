/*
 * Keeps the reader and the bible from construction. On load, it builds a LibraryLoader over the
 * reader's context assets and loads the whole book of the publication given. Each call reads the
 * book again.
 */
package chapters;

import app.publication.Bible;
import app.publication.Chapter;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ScriptureReader;

/**
 * Reads the text of a chapter's book from the app's assets, so its verses and timings can be
 * used (see LibraryLoader.loadBook).
 */
public class ChapterLoader {
    private final ScriptureReader reader;
    private final Bible bible;

    public ChapterLoader(ScriptureReader reader, Bible bible, Publication publication, Chapter chapter) {
        this.reader = reader;
        this.bible = bible;
    }

    public void load(Publication publication, Chapter chapter) {
        new LibraryLoader(reader.getContext().getAssets()).loadBook(bible, publication);
    }
}
