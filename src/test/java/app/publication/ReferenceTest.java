/*
 * Checks that Reference reads both a display form such as "JHN 3:16-18" and a pipe-separated
 * stored form that carries a collection id, and that its getters report the parsed book, chapter
 * and verse bounds. The second test covers a chapter range without verses, a comma-separated verse
 * list and a range that runs into the next chapter. Every Reference is built from its own string,
 * so the tests share no state.
 */
package app.publication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReferenceTest {

    @Test
    public void parsesAndFormatsDisplayAndStoredForms() {
        Reference ref = new Reference("JHN 3:16-18");
        assertEquals("JHN", ref.getBookId());
        assertEquals(3, ref.getChapter());
        assertEquals(16, ref.getStartVerse());
        assertEquals(18, ref.getEndVerse());
        assertEquals("JHN 3:16-18", ref.getDisplayText());

        // The stored form has four pipe-separated fields: collection, book, chapter and verses.
        // "C01|JHN|3|16-18" therefore gives collection "C01", and parsing the formatted text again
        // must return the same string.
        Reference stored = new Reference("C01|JHN|3|16-18");
        assertEquals("C01", stored.getCollectionId());
        assertEquals("C01|JHN|3|16-18", stored.format());
        assertEquals(stored.format(), new Reference(stored.format()).format());
    }

    @Test
    public void readsChapterRangesVerseListsAndRangesIntoTheNextChapter() {
        Reference chapters = new Reference("ROM 1-2");
        assertTrue(chapters.hasChapterRange());
        assertEquals(2, chapters.getEndChapter());
        assertFalse(chapters.hasVerses());

        // In a list the end verse is the last number listed, 7 here, and a list of two verses does
        // not count as a single verse.
        Reference list = new Reference("JHN 3:5,7");
        assertTrue(list.hasVerseList());
        assertEquals(7, list.getEndVerse());
        assertFalse(list.isSingleVerse());

        // The part after the dash holds both a chapter and a verse, so the range ends at chapter 4
        // verse 2 while the start verse stays 16, and the display text keeps both parts.
        Reference across = new Reference("JHN 3:16-4:2");
        assertEquals(16, across.getStartVerse());
        assertEquals(4, across.getEndChapter());
        assertEquals(2, across.getEndVerse());
        assertEquals("JHN 3:16-4:2", across.getDisplayText());
    }
}
