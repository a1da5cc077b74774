/*
 * Converts a chapter of USX-style lines into a list of USFM lines: a \c line first, then one line
 * for each paragraph marker, with inline USX elements rewritten as USFM markers. The expected
 * output shows that a nested char style gets a plus prefix, verse end milestones and unmatched
 * markers disappear, a ref becomes a bracketed link, and an optional break becomes a double slash.
 * Lines marked "e" are left out, while a "b" line without text stays as a bare marker.
 */
package app.zalnolio;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class UsfmConverterTest {

    @Test
    public void convertsUsxChapterToUsfmLines() {
        Chapter chapter = new Chapter(3);
        chapter.getLines().addLine("s").setText("The <char style=\"w\" lemma=\"logos\">Word</char>");
        chapter.getLines().addLine("p").setText(
                "<verse number=\"1\" style=\"v\" sid=\"JHN 3:1\"/>In the beginning"
                + "<note caller=\"+\" style=\"f\"><char style=\"ft\">Or origin</char></note> was "
                + "<char style=\"nd\">the <char style=\"nd\">Lord</char></char>.<verse eid=\"JHN 3:1\"/>"
                + "<verse number=\"2-3\" style=\"v\"/>See <ref loc=\"GEN 1:1\">Genesis 1:1</ref>"
                + "<note caller=\"-\" style=\"x\" category=\"xref\">GEN 1:1</note>"
                + "<optbreak/><unmatched marker=\"q\"/>");
        chapter.getLines().addLine("e").setText("dropped");
        // A marker with no text set comes out as just "\b".
        chapter.getLines().addLine("b");

        assertEquals(Arrays.asList(
                "\\c 3",
                "\\s The \\w Word|lemma=\"logos\"\\w*",
                "\\p",
                "\\v 1 In the beginning\\f + \\ft Or origin\\ft*\\f* was \\nd the \\+nd Lord\\+nd*\\nd*.",
                "\\v 2-3 See [Genesis 1:1](GEN 1:1)\\x - \\cat xref\\cat* GEN 1:1\\x*//",
                "\\b"), new UsfmConverter().convertChapter(chapter));
        // With chapter number 0 no \c line is produced, only the paragraph line.
        assertEquals(Arrays.asList("\\p text"), convertOneLine("p", "text", 0));
    }

    /**
     * Wraps one marker and its text in a chapter of the given number and returns the converter's
     * lines for it.
     */
    private static java.util.List convertOneLine(String marker, String text, int number) {
        Chapter chapter = new Chapter(number);
        chapter.getLines().addLine(marker).setText(text);
        return new UsfmConverter().convertChapter(chapter);
    }
}
