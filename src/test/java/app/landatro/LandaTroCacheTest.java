/*
 * Runs LandaTroCache against a local BiblePlatformServer. One test checks that a requested Bible
 * is saved to storage and reloaded by a new library, and the other that two requests for one
 * chapter cause a single passage request. The server starts once for the class on port 8091, and
 * its base URL is placed in the landatro.base-url system property before any cache is built.
 * Results arrive asynchronously through ResultCallback, so the helpers count callbacks down on a
 * CountDownLatch and wait up to ten seconds.
 */
package app.landatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.builder.ProjectKind;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.ui.MediaController;
import landatro.ResultCallback;
import server.BiblePlatformServer;

/** The online-Bibles cache: a collection written and read back, one request for one chapter. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LandaTroCacheTest {
    /**
     * All tests share this server, and its passage-request count keeps growing across them, so
     * counts are compared as differences.
     */
    private static BiblePlatformServer platform;

    @BeforeClass
    public static void startPlatform() throws IOException {
        platform = new BiblePlatformServer(8091);
        // Set once, before any cache in the class is built.
        System.setProperty("landatro.base-url", platform.getBaseUrl());
    }

    @AfterClass
    public static void stopPlatform() {
        platform.stop();
    }

    private static ScriptureReader library() {
        // Each call builds a new, empty library with the same key and package name. The first test
        // uses two of them, before and after a restart.
        ScriptureReader reader = new ScriptureReader(ProjectKind.SAB);
        reader.getTabState().setPlainKey("app-key");
        reader.setPackageName("app.main");
        return reader;
    }

    private static MediaController storage() {
        // Each call makes a new MediaController on the same application, and the assertions find
        // files through one that were written through another.
        return new MediaController(RuntimeEnvironment.getApplication());
    }

    @Test
    public void savesAnAddedBibleAndReadsItBack() throws InterruptedException {
        ScriptureReader reader = library();
        // The first callback message is expected to be the new collection's id. A failure or error
        // arrives prefixed instead, lookupBook then gives null, and the results appear in the
        // assertion message.
        List<String> results = await(new LandaTroCache(reader, storage()), 101, 1);
        String id = results.get(0);
        Bible added = reader.lookupBook(id);
        assertNotNull(results.toString(), added);
        assertTrue(new File(storage().getRootPath(), "landatro/101/book-collection.xml").isFile());

        // A second library that loads from the same storage finds one cached Bible, with its id
        // and title restored, and John with its name and at least one page.
        ScriptureReader restarted = library();
        assertEquals(1, new LandaTroCache(restarted, storage()).loadCachedBibles());
        Bible read = (Bible) restarted.getBooks().get(0);
        assertEquals(101, read.getBibleId());
        assertEquals("Sample English Bible", read.getTitle());
        Publication john = read.getOrCreateBook("JHN");
        assertEquals("John", john.getBookName());
        assertTrue(john.getPages().size() > 0);
    }

    @Test
    public void fetchesAChapterOnceForCallersOfTheSameChapter() throws InterruptedException {
        ScriptureReader reader = library();
        LandaTroCache cache = new LandaTroCache(reader, storage());
        Bible bible = reader.lookupBook(await(cache, 102, 1).get(0));
        Publication john = bible.getOrCreateBook("JHN");
        Chapter chapter = john.getOrCreatePage(1);
        // The count is taken after the Bible request, so the difference covers only the two
        // chapter fetches.
        int before = platform.getPassageRequests();

        CountDownLatch done = new CountDownLatch(2);
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        // Both fetches begin before either finishes and both return true. Both callbacks fire with
        // the same message, yet the server sees only one passage request.
        assertTrue(cache.fetchChapter(bible, john, chapter, collect(results, done)));
        assertTrue(cache.fetchChapter(bible, john, chapter, collect(results, done)));
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertEquals(1, platform.getPassageRequests() - before);
        assertEquals(results.get(0), results.get(1));
        // The chapter's content is USFM text. A file named from the book code and the chapter
        // padded to three digits is saved in the Bible's folder, so chapter 1 of JHN becomes
        // JHN-001.yvr.
        assertTrue(chapter.getContent(), chapter.getContent().contains("\\v 1 In the beginning"));
        assertTrue(new File(storage().getRootPath(), "landatro/102/JHN-001.yvr").isFile());
    }

    /**
     * Starts requestBible and blocks until count callbacks arrive or ten seconds pass. A timeout
     * fails the test through the assertion.
     */
    private static List<String> await(LandaTroCache cache, int bibleId, int count) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(count);
        List<String> results = Collections.synchronizedList(new ArrayList<>());
        cache.requestBible(bibleId, collect(results, done));
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return results;
    }

    /**
     * Every outcome records a message and counts down, with failures and errors prefixed. A
     * waiting test therefore never hangs on a failed request, and the reason shows up in results.
     */
    private static ResultCallback collect(List<String> results, CountDownLatch done) {
        return new ResultCallback() {
            public void onResponseSuccess(String msg) {
                results.add(msg);
                done.countDown();
            }

            public void onFailure(String msg) {
                results.add("failure: " + msg);
                done.countDown();
            }

            public void onResponseError(String msg) {
                results.add("error: " + msg);
                done.countDown();
            }
        };
    }
}
