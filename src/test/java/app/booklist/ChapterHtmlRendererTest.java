/*
 * Renders chapter 1 of John from the sample library to HTML and checks headings, links,
 * scripture-reference links and resource styles. Every test goes through renderJohn, which can
 * first read a given USFM text into John. That lets one rendering path cover both the sample and
 * small hand-written chapters. sampleWithScriptureRefs turns on the collection's
 * show-scripture-refs setting before any rendering.
 */
package app.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.builder.ProjectKind;
import app.html.OutputFormat;
import app.publication.Bible;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.UsfmReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChapterHtmlRendererTest {

    @Test
    public void sampleChapterOneShowsItsHeadingVerseNumbersAndNoteLinks() {
        String html = renderJohn(loadSample(), null);

        // The sample's first heading renders as an s-class div that wraps a div with id s1. Links
        // use a letter, a dash and an index as their href.
        assertTrue(html.contains("<div class=\"s\"><div id=\"s1\">The Word became"));
        assertTrue(html.contains("href=\"V-2\""));
        assertTrue(html.contains("href=\"F-0\""));
        assertTrue(html.contains("href=\"X-0\""));
    }

    /** Renders John 1 of the sample, read from the given USFM when one is given. */
    private static String renderJohn(ScriptureReader reader, String usfm) {
        Bible bible = reader.findBook("C01");
        Publication john = bible.getPublication("JHN");
        // The given USFM is read into the publication before page 1 is looked up, so the page
        // rendered is the one from that text.
        if (usfm != null) {
            UsfmReader.read(john, usfm);
        }
        return new ChapterHtmlRenderer(reader, OutputFormat.APP).renderChapter(bible, john, john.findPage(1));
    }

    private static ScriptureReader sampleWithScriptureRefs() {
        ScriptureReader reader = loadSample();
        reader.findBook("C01").getCatalog().setBoolean("show-scripture-refs", true);
        return reader;
    }

    private static ScriptureReader loadSample() {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);
        return reader;
    }

    @Test
    public void hyphenatedChapterRangeKeepsTheBookName() {
        // A hyphen chapter range still appears in the output with its book name, as written.
        String html = renderJohn(sampleWithScriptureRefs(), "\\id JHN\n\\c 1\n\\s1 Signs\n\\r (Romans 3-5)\n\\p\n\\v 1 Text.\n");

        assertTrue(html.contains("(Romans 3-5)"));
    }

    @Test
    public void chapterRangeLinkOpensItsFirstChapter() {
        ScriptureReader reader = sampleWithScriptureRefs();
        // For a range with an em dash, the link R-0 points to the first reference stored on the
        // page's style context. That reference opens chapter 3, the start of the range, with empty
        // verses.
        String html = renderJohn(reader, "\\id JHN\n\\c 1\n\\s1 Signs\n\\r (Romans 3\u20145)\n\\p\n\\v 1 Text.\n");

        assertTrue(html.contains("<a href=\"R-0\">Romans 3\u20145</a>"));
        Reference target = reader.findBook("C01").getPublication("JHN").findPage(1).getStyleContext().getReference(0);
        assertEquals(3, target.getChapter());
        assertEquals("", target.getVerses());
    }

    @Test
    public void jumpLinkToABookCodeAloneDoesNotStopTheChapter() {
        // A \jmp whose link-href names only the book code ROM still becomes a reflink, and the
        // rest of the verse after it still renders.
        String html = renderJohn(loadSample(), "\\id JHN\n\\c 1\n\\p\n\\v 1 See \\jmp Romans|link-href=\"prj:ROM\"\\jmp* now.\n");

        assertTrue(html.contains("See <span class=\"reflink\"><a href=\"R-0\">Romans</a></span> now."));
    }

    @Test
    public void resourceCollectionWithoutContentStyleStillShowsTheChapter() {
        ScriptureReader reader = loadSample();
        // Adding resource collection R2, which has no content style, must not stop rendering. R1's
        // style is still written and the chapter text still appears.
        reader.getResourceCollections().getOrCreate("R2");

        String html = renderJohn(reader, null);

        assertTrue(html.contains(".resource-R1-content {"));
        assertTrue(html.contains("The Word became"));
    }
}
