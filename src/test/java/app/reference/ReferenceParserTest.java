/*
 * Parses a small timing file with ReferenceParser.parseLines into a ParseContext, then checks the
 * labels and markers it produced. A backslash line becomes a text entry in the context's document.
 * Each tab-separated line becomes one VerseWriter: a label starting with a letter is a heading, a
 * plain number is a verse, and a number followed by a letter is a phrase. Times in seconds become
 * whole milliseconds.
 */
package app.reference;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import app.publication.ParseContext;
import app.publication.ParseLevel;
import app.publication.VerseList;
import app.publication.VerseWriter;
import model.TextEntry;

/** An audio timing file: marker lines, then start, end and label columns separated by tabs. */
public class ReferenceParserTest {

    @Test
    public void aTimingFileParsesIntoTimedVersesPhrasesAndHeadings() {
        ParseContext context = new ParseContext();
        new ReferenceParser().parseLines(Arrays.asList(
                "\\mk JHN 1",
                "0\t1.5\ts1",
                "1.5\t4.25\t1",
                "4.25\t6\t2a",
                "6\t8.5\t2b."), context, Arrays.asList("JHN"));

        VerseList labels = context.getVerses();
        assertEquals(4, labels.size());
        assertEquals(ParseLevel.HEADING_LEVEL, labels.get(0).getLevel());
        assertEquals("s1", labels.get(0).getText());

        // The times 1.5 s and 4.25 s become 1500 and 4250 ms, and the duration is their
        // difference, 2750.
        VerseWriter verse = labels.get(1);
        assertEquals(ParseLevel.VERSE_LEVEL, verse.getLevel());
        assertEquals("1", verse.getChapter());
        assertEquals(1500, verse.getStart());
        assertEquals(4250, verse.getEnd());
        assertEquals(2750, verse.getDuration());

        // The label "2b." splits into the chapter field "2" and the verse field "b". Its text
        // joins the two with a colon and keeps the trailing dot.
        VerseWriter phrase = labels.get(3);
        assertEquals(ParseLevel.PHRASE_LEVEL, phrase.getLevel());
        assertEquals("2", phrase.getChapter());
        assertEquals("b", phrase.getVerse());
        assertEquals("2:b.", phrase.getText());

        // The marker's tag, without its backslash, is stored as the chapter id, and the rest of
        // the line becomes the entry's text.
        TextEntry marker = (TextEntry) context.getDocument().getMarkers().get(0);
        assertEquals("mk", marker.getChapterId());
        assertEquals("JHN 1", marker.getText());
    }
}
