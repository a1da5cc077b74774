/*
 * Reads a USFM book string with UsfmReader.read into a Publication, then checks the header fields,
 * the introduction flag and that each \c marker starts a new page. Within a page the markers
 * become items in text order, and the assertions pick items by their index in that list. The
 * second test sets the publication's format to HTML before reading, and the book is then split at
 * each top-level h1 heading instead.
 */
package app.publication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UsfmReaderTest {

    /**
     * The header markers come before the first \c, so they fill the book and no page: \id gives
     * the book id, \h the name, \toc2 the short name, and \ip marks an introduction.
     */
    private static final String BOOK = "\\id MRK sample\n\\h Mark\n\\toc2 Mk\n\\mt1 Mark\n"
        + "\\ip An introduction.\n\\c 1\n\\s1 A heading\n\\p\n\\v 1 The beginning.\\f + \\fr 1:1 \\ft A note.\\f* \\v 2 As it is written\n"
        + "\\q1 a line\n\\c 2\n\\p\n\\v 1 Again.\n";

    @Test
    public void splitsChaptersIntoPagesAndMarkersIntoItems() {
        Publication book = new Publication();
        UsfmReader.read(book, BOOK);

        assertEquals("MRK", book.getBookId());
        assertEquals("Mark", book.getName());
        assertEquals("Mk", book.getShortName());
        assertTrue(book.hasIntroduction());
        assertEquals(2, book.getPages().size());

        Chapter one = book.findPage(1);
        assertTrue(one.getContent().startsWith("\\c 1"));
        assertEquals("A heading", one.getTitle());
        assertEquals(2, one.getVerseCount());
        // an inline verse starts its own item; the note stays in the text of its verse
        TextItem first = (TextItem) one.getItems().get(3);
        assertEquals("v", first.getTag());
        assertEquals("1", first.getNumber());
        assertTrue(first.getText().contains("\\f + \\fr 1:1"));
        // Verse 2 starts in the middle of a line, after the footnote's closing marker, and still
        // becomes item 4. The \q1 line that follows it is item 5.
        assertEquals("2", ((TextItem) one.getItems().get(4)).getNumber());
        assertEquals("q1", ((TextItem) one.getItems().get(5)).getTag());
    }

    @Test
    public void htmlBookIsSplitAtEachTopHeading() {
        Publication book = new Publication();
        // The format is set before read because it decides how the text is split. The first page
        // keeps only what comes before the second h1.
        book.setFormat(Format.HTML);
        UsfmReader.read(book, "<html><body><h1>One</h1><p>a</p><h1>Two</h1><p>b</p></body></html>");

        assertEquals(2, book.getPages().size());
        Chapter two = book.findPage(2);
        assertTrue(two.isHtmlOnly());
        assertEquals("<h1>Two</h1><p>b</p>", two.getHtml());
        assertFalse(book.findPage(1).getHtml().contains("Two"));
    }
}
