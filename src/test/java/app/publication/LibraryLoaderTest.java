/*
 * Loads the sample library from the app's assets with LibraryLoader and checks the collections,
 * books, chapters and their content it yields: titles, verse counts, footnote and cross-reference
 * markers, introduction, songbook and quiz modes, and which collection is selected after loading.
 */
package app.publication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.robolectric.RuntimeEnvironment;

import app.builder.ProjectKind;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LibraryLoaderTest {

    @Test
    public void sampleLibraryLoadsTheCollectionsBooksAndChaptersOfItsAppDefinition() {
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        // load returns whether loading succeeded, so a false result fails here before any content
        // check.
        assertTrue(new LibraryLoader(RuntimeEnvironment.getApplication().getAssets()).load(reader));

        assertEquals(2, reader.getBooks().size());
        Bible bible = reader.findBook("C01");
        assertNotNull(bible);
        assertEquals(7, bible.getPublications().size());

        Publication john = bible.getPublication("JHN");
        assertEquals(2, john.getPages().size());
        // findPage takes a chapter number, not an index.
        Chapter one = john.findPage(1);
        assertEquals("The Word became flesh", one.getTitle());
        assertEquals(5, one.getVerseCount());
        // Footnote and cross-reference markers stay in the chapter content as USFM text.
        assertTrue(one.getContent().contains("\\f + \\fr 1:1"));
        assertTrue(one.getContent().contains("\\x - \\xo 1:1"));
        assertTrue(john.hasIntroduction());
        assertEquals(2, bible.getPublication("ROM").getPages().size());

        Publication songs = bible.getPublication("S01");
        assertTrue(songs.isSongBookMode());
        assertEquals("Evening song", songs.findPage(2).getTitle());

        Publication quiz = bible.getPublication("Q01");
        assertTrue(quiz.isQuizMode());
        assertEquals(2, quiz.getQuiz().getQuestions().size());
        // After loading, the first collection, C01, is the selected one.
        assertEquals(bible, reader.getSelectedBook());
    }
}
