/*
 * Checks AudioTiming.labelAt, which picks the label being read at a given moment from timing lines
 * that ReferenceParser has parsed. Each line holds a start, an end and a label separated by tabs,
 * with times in seconds. The expectations show labelAt taking milliseconds, so 3.0 s is 3000.
 */
package app.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.Test;

import app.publication.AudioTiming;
import app.publication.ParseContext;
import app.reference.ReferenceParser;

/** Which label of a page's timing file is being read at a time: the verse the viewer highlights. */
public class TimingHighlightTest {

    /**
     * The parser stores what it reads on the ParseContext, so the timings are read back from that
     * context after parseLines.
     */
    private static AudioTiming timings(String... lines) {
        ParseContext section = new ParseContext();
        new ReferenceParser().parseLines(Arrays.asList(lines), section, null);
        return section.getTimings();
    }

    @Test
    public void theLabelReadAtATimeIsTheOneCoveringIt() {
        AudioTiming timing = timings("3.0\t12.0\t1", "12.0\t18.0\t2", "18.5\t28.0\t3");

        // 1000 ms falls before the first label starts at 3.0 s, so no label is found.
        assertNull(timing.labelAt(1000));
        assertEquals("1", timing.labelAt(3000).getChapter());
        // A label ends where the next one starts: the next one is read.
        assertEquals("2", timing.labelAt(12000).getChapter());
        // In the gap between two labels the earlier one stays.
        assertEquals("2", timing.labelAt(18200).getChapter());
        // Past the last label, the last one.
        assertEquals("3", timing.labelAt(40000).getChapter());
    }

    @Test
    public void aLabelSpanningOthersGivesWayToTheOneInside() {
        // s1 runs from 0 to 30 s and encloses 1a, from 2 to 10 s, and 1b, from 10 to 20 s. A label
        // such as "1a" yields the verse "a", while "s1" is kept as text.
        AudioTiming timing = timings("0\t30\ts1", "2\t10\t1a", "10\t20\t1b");

        assertEquals("s1", timing.labelAt(1000).getText());
        assertEquals("a", timing.labelAt(5000).getVerse());
        assertEquals("b", timing.labelAt(15000).getVerse());
        // After the phrases, the heading that still runs.
        assertEquals("s1", timing.labelAt(25000).getText());
    }
}
