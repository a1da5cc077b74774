/*
 * Loads the sample library from the app's assets and checks the book grid that is rendered for
 * collection C01. Each book must be linked as "B-" plus its zero-based index, with the book's name
 * as the link text, so John is B-0 and Songs is B-3.
 */
package app.booklist;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.builder.ProjectKind;
import app.publication.LibraryLoader;
import app.publication.ScriptureReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class BookListRendererTest {

    @Test
    public void bookListLinksEachBookOfTheSampleCollection() {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);

        String html = new BookListRenderer(reader).renderBookGrid(reader.findBook("C01"), 400);

        assertTrue(html.contains("<a href=\"B-0\">John</a>"));
        assertTrue(html.contains("<a href=\"B-1\">Romans</a>"));
        assertTrue(html.contains("<a href=\"B-3\">Songs</a>"));
    }
}
