/*
 * Round-trips collection C01 of the sample library. ChapterSerializer writes it as XML, and
 * ProjectXmlHandler parses that XML through a SAX parser into a second, empty ScriptureReader. The
 * title and book list of the two are then compared. setProject is called before parsing so that
 * the parsed collection ends up in the copy, where findBook then reads it.
 */
package app.booklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.builder.ProjectKind;
import app.parser.ProjectXmlHandler;
import app.publication.Bible;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ScriptureReader;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ChapterSerializerTest {

    @Test
    public void writtenCollectionReadsBackWithTheSameBooks() throws Exception {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader);
        Bible bible = reader.findBook("C01");

        String xml = new ChapterSerializer(reader, null, null).serialize(bible);
        ScriptureReader copy = new ScriptureReader(ProjectKind.SAB);
        ProjectXmlHandler handler = new ProjectXmlHandler();
        handler.setProject(copy);
        // The XML string is encoded as UTF-8 bytes because the SAX parser reads a stream.
        SAXParserFactory.newInstance().newSAXParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler);

        Bible read = copy.findBook("C01");
        assertNotNull(read);
        assertEquals(bible.getTitle(), read.getTitle());
        assertEquals(bookNames(bible), bookNames(read));
    }

    /**
     * Each book becomes id=name@url. A change to any id, name or primary URL, or to book order,
     * therefore shows up as a mismatch between the two lists.
     */
    private static List<String> bookNames(Bible bible) {
        List<String> names = new ArrayList<>();
        for (Object item : bible.getPublications()) {
            Publication book = (Publication) item;
            names.add(book.getBookId() + "=" + book.getBookName() + "@" + book.getPrimaryUrl());
        }
        return names;
    }
}
