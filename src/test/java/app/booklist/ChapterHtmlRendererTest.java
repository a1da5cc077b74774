package app.booklist;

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
import app.publication.ScriptureReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChapterHtmlRendererTest {

    @Test
    public void sampleChapterOneShowsItsHeadingVerseNumbersAndNoteLinks() {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);
        Bible bible = reader.findBook("C01");
        Publication john = bible.getPublication("JHN");

        String html = new ChapterHtmlRenderer(reader, OutputFormat.APP).renderChapter(bible, john, john.findPage(1));

        assertTrue(html.contains("<div class=\"s\"><div id=\"s1\">The Word became"));
        assertTrue(html.contains("href=\"V-2\""));
        assertTrue(html.contains("href=\"F-0\""));
        assertTrue(html.contains("href=\"X-0\""));
    }
}
