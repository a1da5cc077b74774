/*
 * Runs AudioDownloadManager against a local AudioServer, with the library loaded from the test
 * assets into the app's ScriptureReader. Each test registers an audio source asset in the
 * settings, builds DownloadTasks for chapters whose audio file points at that source, and enqueues
 * them with an Events listener. It then polls the main looper until a listener callback arrives.
 * The tests cover a direct download with its progress and database record, a file named by the
 * location service, and several failures: a refused location, a missing file, a cancelled download
 * and a file too short to be audio.
 */
package audio.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.main.ReaderApp;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AudioFile;
import app.publication.Bible;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.task.DownloadTask;
import app.ui.MediaController;
import common.DownloadItem;
import server.AudioServer;
import tasks.ChapterDownload;

/**
 * Chapter audio downloads: from a download server and through the audio location service, and
 * how a download fails.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AudioDownloadManagerTest.App.class)
public class AudioDownloadManagerTest {

    /**
     * This class is named in Config, so RuntimeEnvironment.getApplication returns this ReaderApp,
     * and setUp takes its scripture reader.
     */
    public static class App extends ReaderApp {
    }

    /** What the manager tells its listener. */
    static class Events implements DownloadListener {
        /**
         * Callback arguments are kept in the order they arrive. onFileDownloaded items go into
         * noLocation, and the refused-location test waits on that list.
         */
        final List<Integer> progress = new ArrayList<>();
        final List<DownloadItem> succeeded = new ArrayList<>();
        final List<DownloadItem> failed = new ArrayList<>();
        final List<ChapterDownload> noLocation = new ArrayList<>();

        public void onProgress(DownloadItem item) { progress.add(item.getProgress()); }
        public void onFileDownloaded(ChapterDownload item) { noLocation.add(item); }
        public void onDownloadSaved(ChapterDownload item) { }
        public void onDownloadSuccessful(DownloadItem item) { succeeded.add(item); }
        public void onDownloadFailed(DownloadItem item) { failed.add(item); }
        public void onDownloadCancelled(DownloadItem item) { }
    }

    private AudioServer server;
    private App app;
    private ScriptureReader reader;
    private Bible bible;
    private AudioDownloadManager manager;
    private final Events events = new Events();

    @Before
    public void setUp() throws Exception {
        // A new server is made for each test and stopped in tearDown. Sources are built from its
        // getBaseUrl, and getRequests lists the paths it received.
        server = new AudioServer(0);
        app = (App) RuntimeEnvironment.getApplication();
        reader = app.getScriptureReader();
        // Loading must succeed before findBible can return the C01 collection that the tasks use.
        assertTrue(new LibraryLoader(app.getAssets()).load(reader));
        bible = reader.findBible("C01");
        // Downloads stay in the app's folder (the MediaStore of the test runtime can't be written).
        reader.getSettings().getConfig().setValue("audio-storage-location", "app-specific");
        manager = new AudioDownloadManager(app, reader, new MediaController(app), new FileNameGenerator(app));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Adds the asset to the reader's settings, and a task's audio file refers to it through its
     * id.
     */
    private Asset addSource(String id, AssetKind kind, String name, String url, String key) {
        Asset asset = new Asset();
        asset.setId(id);
        asset.setKind(kind);
        asset.setName(name);
        asset.setUrl(url);
        asset.setApiKey(key);
        reader.getSettings().getAssets().add(asset);
        return asset;
    }

    /** A task for the chapter's audio, its file from the source. */
    private DownloadTask task(String book, int chapter, String source, String fileName) {
        // getOrCreateSection ensures the chapter has an audio section, so the findSection call
        // passed to the task returns that section. An empty file name leaves the name to be filled
        // in by the location service.
        Publication publication = bible.findBook(book);
        AudioFile audioFile = publication.getOrCreateSection(chapter, "audio").getAudioFile();
        audioFile.setSource(source);
        audioFile.setFileName(fileName);
        return new DownloadTask(bible, publication, chapter, publication.findSection(chapter));
    }

    /**
     * Polls up to 1000 times, running the main looper and sleeping 10 ms each time, about 10 s in
     * all, so callbacks posted from the download work get delivered. A last run and the assertion
     * then fail with "timed out" if the condition never held.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The expected path comes from a new FileNameGenerator for the same asset, the same class the
     * manager was given.
     */
    private File downloaded(Asset asset, String fileName) {
        return new File(new FileNameGenerator(app).getLocalDirectory(asset), fileName);
    }

    @Test
    public void aChapterFromTheDownloadServerIsSavedWithItsProgressAndRecorded() throws Exception {
        Asset source = addSource("d1", AssetKind.DOWNLOAD, "Download", server.getBaseUrl() + "audio/SMPAUDN2DA/", null);
        DownloadTask task = task("JHN", 1, "d1", "JHN_1.mp3");

        manager.enqueueDownload(task, events);
        await(() -> !events.succeeded.isEmpty() || !events.failed.isEmpty());

        assertEquals(1, events.succeeded.size());
        // The saved file is 40 times 417 bytes long, and the last progress value reported is 100.
        assertEquals(40 * 417, downloaded(source, "JHN_1.mp3").length());
        assertEquals(100, (int) events.progress.get(events.progress.size() - 1));
        assertTrue(task.getAudioFile().isDownloaded());
        // The record is found by a reference made of collection, book and chapter, and its
        // location is the saved file's path.
        DownloadedFile recorded = manager.findInDatabase(new Reference("C01", "JHN", 1));
        assertNotNull(recorded);
        assertEquals(downloaded(source, "JHN_1.mp3").getPath(), recorded.getLocation());
        assertTrue(manager.getQueue().isEmpty());
    }

    @Test
    public void theLocationServiceNamesTheFileOfAChapter() throws Exception {
        // The location-service source gets the server's base URL and a key. The task starts
        // without a file name, and the name is filled in from the service's answer.
        Asset source = addSource("f1", AssetKind.FCBH, "SMPAUDN2DA", server.getBaseUrl(), "app-key");
        DownloadTask task = task("JHN", 2, "f1", "");

        manager.enqueueDownload(task, events);
        await(() -> !events.succeeded.isEmpty() || !events.failed.isEmpty() || !events.noLocation.isEmpty());

        assertEquals(1, events.succeeded.size());
        // The chapter comes in two parts; the first part's file is taken.
        assertEquals("JHN_2.mp3", task.getAudioFile().getFileName());
        assertTrue(downloaded(source, "JHN_2.mp3").isFile());
        // The recorded request path carries the source's name, the book and the chapter.
        assertTrue(server.getRequests().contains("/bibles/filesets/SMPAUDN2DA/JHN/2"));
    }

    @Test
    public void aLocationTheServiceRefusesFailsTheTaskAndEmptiesTheQueue() throws Exception {
        // The same kind of source, but with an empty key. The first task fails with error id 2200
        // and the second is never downloaded.
        addSource("f1", AssetKind.FCBH, "SMPAUDN2DA", server.getBaseUrl(), "");
        DownloadTask first = task("JHN", 1, "f1", "");
        DownloadTask second = task("ROM", 1, "f1", "");

        manager.enqueueDownload(first, events);
        manager.enqueueDownload(second, events);
        // Only noLocation is awaited. The queue must then already be empty, which shows that the
        // failure removed the waiting task instead of starting it.
        await(() -> !events.noLocation.isEmpty());

        assertEquals(2200, first.getErrorId());
        assertTrue(manager.getQueue().isEmpty());
        assertTrue(events.succeeded.isEmpty());
        assertFalse(second.getAudioFile().isDownloaded());
    }

    @Test
    public void aFileTheServerDoesNotHaveFailsAndEmptiesTheQueue() throws Exception {
        addSource("d1", AssetKind.DOWNLOAD, "Download", server.getBaseUrl() + "audio/SMPAUDN2DA/", null);
        // The server does not serve JHN_9.mp3, so this task fails, and the ROM task queued behind
        // it is dropped.
        DownloadTask missing = task("JHN", 1, "d1", "JHN_9.mp3");
        DownloadTask next = task("ROM", 1, "d1", "ROM_1.mp3");

        manager.enqueueDownload(missing, events);
        manager.enqueueDownload(next, events);
        await(() -> !events.failed.isEmpty());

        assertEquals(missing, events.failed.get(0));
        assertTrue(manager.getQueue().isEmpty());
        // No request for the second file ever reached the server.
        assertFalse(server.getRequests().contains("/audio/SMPAUDN2DA/ROM_1.mp3"));
    }

    @Test
    public void cancellingTheActiveDownloadStartsTheNextOne() throws Exception {
        Asset source = addSource("d1", AssetKind.DOWNLOAD, "Download", server.getBaseUrl() + "audio/SMPAUDN2DA/", null);
        DownloadTask first = task("JHN", 1, "d1", "JHN_1.mp3");
        DownloadTask next = task("ROM", 1, "d1", "ROM_1.mp3");

        manager.enqueueDownload(first, events);
        manager.enqueueDownload(next, events);
        // The cancel comes right after both tasks are queued and before the looper has run. The
        // next task still starts and completes.
        manager.cancelDownload(first);
        await(() -> !events.succeeded.isEmpty() || !events.failed.isEmpty());

        assertEquals(next, events.succeeded.get(0));
        assertEquals(40 * 417, downloaded(source, "ROM_1.mp3").length());
        // The cancelled chapter's audio file stays marked as not downloaded.
        assertFalse(first.getAudioFile().isDownloaded());
        assertTrue(manager.getQueue().isEmpty());
    }

    @Test
    public void aFileTooShortToBeAudioIsDeletedAndFails() throws Exception {
        Asset source = addSource("d1", AssetKind.DOWNLOAD, "Download", server.getBaseUrl() + "audio/SMPAUDN2DA/", null);
        // short.mp3 is served with too few bytes to be accepted as audio.
        DownloadTask task = task("JHN", 1, "d1", "short.mp3");

        manager.enqueueDownload(task, events);
        await(() -> !events.failed.isEmpty() || !events.succeeded.isEmpty());

        assertEquals(1, events.failed.size());
        // The rejected file is deleted from disk and no database record is left for the chapter.
        assertFalse(downloaded(source, "short.mp3").exists());
        assertFalse(task.getAudioFile().isDownloaded());
        assertNull(manager.findInDatabase(new Reference("C01", "JHN", 1)));
    }
}
