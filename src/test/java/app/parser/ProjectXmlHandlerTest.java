/*
 * Parses app-definition XML with a SAX parser driving ProjectXmlHandler into a ScriptureReader,
 * then checks what lands in the reader: collections, books, audio, settings, content providers,
 * plans, and raw markup. The sample asset covers the full definition; two inline strings check
 * that inline tags and escaped entities come through unchanged.
 */
package app.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.builder.ProjectKind;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.ScriptureReader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProjectXmlHandlerTest {
    /**
     * The handler fills the reader given through setProject, so that call must come before
     * parsing.
     */
    private static ScriptureReader parse(InputStream in) throws Exception {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        ProjectXmlHandler handler = new ProjectXmlHandler();
        handler.setProject(reader);
        SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
        return reader;
    }

    @Test
    public void sampleAppDefinitionFillsTheReader() throws Exception {
        ScriptureReader reader;
        // The sample definition is read from the app's assets, the same file LibraryLoaderTest
        // loads.
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("app-definition.xml")) {
            reader = parse(in);
        }

        assertEquals(2, reader.getBooks().size());
        Bible bible = (Bible) reader.getBooks().get(0);
        assertEquals("C01", bible.getId());
        assertEquals(7, bible.getPublications().size());
        Publication john = bible.getPublication("JHN");
        assertEquals("John", john.getBookName());
        assertEquals("Jn", john.getShortTitle());
        assertEquals("JHN.usfm", john.getPrimaryUrl());
        assertEquals("JHN-01.mp3", john.getSection(1).getDefaultAudio().getFileName());
        assertEquals("s1", john.getSection(1).getDefaultAudio().getSource());
        // Mode flags come from the book's own definition, one songbook and one quiz book.
        assertTrue(bible.getPublication("S01").isSongBookMode());
        assertTrue(bible.getPublication("Q01").isQuizMode());

        // App, collection, moved and sectioned settings
        assertTrue(reader.getSettings().getCatalog().getBoolean("search"));
        // Settings are checked at app level and collection level, including ones given in moved or
        // sectioned form.
        assertTrue(bible.getCatalog().getBoolean("bc-allow-copy-text"));
        assertTrue(bible.getCatalog().getBoolean("show-footnotes"));
        assertEquals("Sample text, free to use.", bible.getMetadata().getValue("copyright-text"));

        assertEquals("http://127.0.0.1:8092/openai/v1/",
            reader.getContentStore().getProviders().get(0).getBaseUrl());
        // The first plan in the definition spans two days.
        assertEquals(2, reader.getPlans().get(0).getDays());
        assertEquals("sample-app-key", reader.getTabState().getApiKey());
    }

    @Test
    public void markupInTextIsKept() throws Exception {
        String xml = "<app-definition type=\"SAB\">"
            + "<books id=\"C01\"><footer lang=\"en\">See <b>this</b> and <i>that</i>.</footer></books>"
            + "<assistant><role content=\"html\">Be <i>brief</i>.</role></assistant>"
            + "</app-definition>";
        ScriptureReader reader = parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        // Inline tags keep the words around them apart; raw content keeps its markup
        assertEquals("See <b>this</b> and <i>that</i>.",
            ((Bible) reader.getBooks().get(0)).getFooter().getText("en"));
        // Content marked as html under the assistant role is kept as its markup, not parsed into
        // elements.
        assertEquals("Be <i>brief</i>.", reader.getContentStore().getText().toString());
    }

    @Test
    public void entitiesInRawMarkupStayEscaped() throws Exception {
        // The handler writes the text back escaped: the ampersand and less-than entities stay
        // escaped, the plain quotes in text stay plain, and the quotes inside the attribute stay
        // escaped.
        String role = "Say \"yes\" to <a title=\"a &quot;b&quot;\">Q&amp;A</a> &lt; 3.";
        String xml = "<app-definition type=\"SAB\"><assistant><role content=\"html\">" + role
            + "</role></assistant></app-definition>";
        ScriptureReader reader = parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        assertEquals(role, reader.getContentStore().getText().toString());
    }
}
