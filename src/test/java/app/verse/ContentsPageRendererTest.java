/*
 * Loads the library from the test assets into a ScriptureReader, builds a contents screen with two
 * links, and renders it to HTML with ContentsPageRenderer. Items get the ids I-0 and I-1 in the
 * order they were added, and each item's title must appear after its own id and before the next
 * one.
 */
package app.verse;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.builder.ProjectKind;
import app.html.OutputFormat;
import app.publication.LibraryLoader;
import app.publication.ScriptureReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ContentsPageRendererTest {

    @Test
    public void contentsPageListsItsItemsInOrder() {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);
        // Titles are turned on before rendering so that the item titles appear in the page.
        reader.getContentCache().getCatalog().setValue("show-titles", "true");
        VerseList screen = new VerseList("home");
        screen.getTitleEntry().putText("en", "Home");
        // The first item's id names a reference and is marked as a link to one.
        ContentLink gospel = new ContentLink("JHN.1");
        gospel.setLinkType(LinkType.LINK_TO_REFERENCE);
        gospel.getTitle().putText("en", "The Gospel of John");
        screen.addItem(gospel);
        // The second item uses the text-only layout. The check below looks for its title directly
        // between tags.
        ContentLink songs = new ContentLink("songs");
        songs.setLayout(ItemLayout.TEXT_ONLY);
        songs.getTitle().putText("en", "Songs");
        screen.addItem(songs);

        String html = new ContentsPageRenderer(reader, OutputFormat.APP).renderPage(screen);

        int first = html.indexOf("id=\"I-0\"");
        int second = html.indexOf("id=\"I-1\"");
        // first > 0 requires the id to be found and to come after the start of the page.
        assertTrue(first > 0 && second > first);
        assertTrue(html.indexOf("The Gospel of John") > first && html.indexOf("The Gospel of John") < second);
        assertTrue(html.indexOf(">Songs<") > second);
    }
}
