/*
 * Resolves a verse entry's reference to a collection and book, tells the data source the book is
 * opened, renders the verse text through the chapter renderer and stores it on the entry.
 * loadVerses does this only when the entry has no text yet.
 */
package app.loader;

import app.booklist.ChapterHtmlRenderer;
import app.cache.VerseEntry;
import app.html.OutputFormat;
import app.main.DataSource;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;

import java.util.ArrayList;
import java.util.List;

/**
 * Loads the text of the verses that a contents screen quotes (its verse items) into their
 * entries, reading the book first when it has not been read yet.
 */
public class VerseLoader {
    private final ScriptureReader library;
    private final DataSource dataSource;

    public VerseLoader(ScriptureReader library, DataSource dataSource) {
        this.library = library;
        this.dataSource = dataSource;
    }

    /** Reads the entry's verse (again) into it; an unknown reference leaves it as it was. */
    public void cacheVerse(VerseEntry entry) {
        Reference reference = entry.getReference();
        // A reference without a collection id, or one whose collection the library lacks, falls
        // back to the current collection.
        Bible bible = reference.hasCollectionId() ? library.lookupBook(reference.getCollectionId()) : null;
        if (bible == null) {
            bible = library.getCurrentBook();
        }
        Publication book = bible != null ? bible.findPublication(reference.getBookId()) : null;
        // A missing collection or book ends the call and leaves the entry unchanged.
        if (book == null) {
            return;
        }
        dataSource.recordBookOpened(bible, book);
        String text = new ChapterHtmlRenderer(library, OutputFormat.APP).renderElementText(bible, reference);
        // A null render keeps any earlier text, so a failed reload does not blank a cached verse.
        if (text != null) {
            entry.setText(text);
        }
    }

    /** The verses of the entry that the page can show: the entry once its text is loaded. */
    public List<VerseEntry> loadVerses(VerseEntry entry) {
        if (!entry.isCached()) {
            cacheVerse(entry);
        }
        List<VerseEntry> verses = new ArrayList<>();
        // The list holds the entry once or is empty; for example, an entry whose book cannot be
        // found gives an empty list.
        if (entry.isCached()) {
            verses.add(entry);
        }
        return verses;
    }
}
