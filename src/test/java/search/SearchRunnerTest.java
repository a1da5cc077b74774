/*
 * Runs SearchRunner over the sample library from the assets and checks the references, the
 * highlighted text, the whole-words and keep-accents options, and the accent-mapping feature. Each
 * search builds its own loader and reader, then puts the mapping and SearchOptions on the reader.
 * It hands SearchRunner a listener that loads a book's text when onVerse meets a book without it,
 * and that gathers each non-null result in order.
 */
package search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.booklist.BookContent;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ResultSnippet;
import app.publication.ScriptureReader;
import options.SearchOptions;

/** A search over the sample library lists each verse that holds the words, with its text. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SearchRunnerTest {

    private static List<ResultSnippet> search(String query, boolean wholeWords, boolean keepAccents) {
        // The default mapping holds a real U+2019 character; with it, "hasn't" and "hasn’t" find
        // the same verse when accents are not kept.
        return search(query, wholeWords, keepAccents, "\u2019>'");
    }

    private static List<ResultSnippet> search(String query, boolean wholeWords, boolean keepAccents, String accents) {
        final LibraryLoader loader = new LibraryLoader(RuntimeEnvironment.getApplication().getAssets());
        final ScriptureReader reader = new ScriptureReader(null);
        loader.load(reader);
        reader.getSettings().getFeatures().setValue("search-accents-to-remove", accents);
        reader.setSearchOptions(new SearchOptions(query, wholeWords, keepAccents));
        final List<ResultSnippet> results = new ArrayList<>();
        SearchRunner runner = new SearchRunner(new SearchListener() {
            public void onParagraph(Bible defaultBook, Publication book, Chapter chapter) {
            }

            public void onVerse(Bible defaultBook, Publication book) {
                // Loading only when hasContent is false means a book whose text is already read is
                // not loaded again.
                if (!book.hasContent()) {
                    loader.loadBook(defaultBook, book);
                }
            }

            public void onResult(ResultSnippet result) {
                if (result != null) {
                    results.add(result);
                }
            }

            public BookContent getCurrentDocument() {
                return new BookContent(reader.findBookWithContent());
            }
        });
        runner.setBook(reader);
        runner.search();
        return results;
    }

    @Test
    public void findsAWordWithItsReferencesAndContext() {
        List<ResultSnippet> results = search("light", true, false);
        // Results come in reading order, John 1:4 and then verse 5, with the match wrapped in
        // <b><u>…</u></b> inside the verse text.
        assertEquals("JHN", results.get(0).getReference().getBookId());
        assertEquals(1, results.get(0).getReference().getChapter());
        assertEquals("4", results.get(0).getReference().getVerseNumber());
        assertTrue(results.get(0).getText(), results.get(0).getText().contains("the <b><u>light</u></b> of men"));
        assertEquals("5", results.get(1).getReference().getVerseNumber());
    }

    @Test
    public void wholeWordsAndAccentOptionsChangeTheHits() {
        // "wed" never stands as a whole word in the sample, yet it is found in three verses as
        // part of words. Keeping accents (true) gives no hit for the straight apostrophe, so the
        // mapping is applied only when accents are removed.
        assertEquals(0, search("wed", true, false).size());
        assertEquals(3, search("wed", false, false).size());
        assertEquals(1, search("hasn't", true, false).size());
        assertEquals(1, search("hasn\u2019t", true, false).size());
        assertEquals(0, search("hasn't", true, true).size());
    }

    @Test
    public void anAccentMappingWrittenAsAnEscapeApplies() {
        // The same mapping written with a backslash-u escape, a literal backslash in the feature
        // string, gives the same single hit.
        assertEquals(1, search("hasn't", true, false, "\\u2019>'").size());
    }
}
