/*
 * Exercises chapter audio, audio downloads and radio end to end under Robolectric, starting the
 * app through Launch and driving it through its views, page links, menus and dialogs. A class-wide
 * AudioServer serves the streamed and downloaded files and records each request path, which tests
 * read to check what was fetched. Robolectric's ShadowMediaPlayer takes each source's length from
 * the media map: 45 s unless serve() has measured the file on the server first. Helpers tap page
 * links through the page's java bridge, open the toolbar and audio-bar menus, and read which verse
 * element a playing chapter colours. Positions, timers and downloads only move on when a test
 * idles the main looper or settles.
 */
package app.main;

import static app.main.Launch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import app.audio.AudioPlayer;
import app.audio.PlaybackState;
import app.common.ContentWebView;
import app.download.DownloadItem;
import app.download.DownloadState;
import app.model2.AudioFile;
import app.playback.RepeatMode;
import app.publication.Reference;
import app.reader.AudioPlayerFragment;
import app.reader.DownloadFragment;
import app.verse.ContentLink;
import app.verse.VerseList;
import player.PlayerController;
import server.AudioServer;
import widget.PlayButton;
import widget.ValueSlider;
import widgets.AudioButton;

/**
 * Audio, audio downloads and radio from the app's start, against the local audio server
 * (stubs/server AudioServer on port 8093, where the sample's audio sources and station point).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioJobsTest {
    /**
     * Started once for the class; tests read its request log to see which paths were fetched and
     * that no more were.
     */
    private static AudioServer server;
    /** What the device's player would find in each source: an asset lasts 45 s. */
    private final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AudioServer(8093);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Runs before each test because the shadow's providers are set statically, while media belongs
     * to the test instance.
     */
    @Before
    public void setUp() {
        // Gives asset sources, opened by file descriptor, a string form built from their offset;
        // no such key is ever put into media, so every asset gets the 45 s default.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // MediaInfo(45000, 0) is a 45 000 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(45000, 0)));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    /** The player (Robolectric's shadow) gets the URL's file from the server: its length. */
    private void serve(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Fails at once when the server lacks the file, instead of leaving the player with the
        // default length.
        assertEquals(200, connection.getResponseCode());
        // Every 417 bytes count as one frame.
        int frames = connection.getContentLength() / 417;
        connection.disconnect();
        // Each frame is taken as 1152 samples at 44100 per second; the 30-frame file gives 30 ×
        // 1152 × 1000 / 44100 = 783 ms after integer division. The key is built with toDataSource
        // so it matches how the player's source is made from the URL.
        media.put(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(frames * 1152 * 1000 / 44100, 0));
    }

    /** The user taps a link of a screen's page. */
    private static void tap(Fragment screen, String command) {
        ContentWebView page = find(screen.getView(), ContentWebView.class, new ArrayList<>()).get(0);
        ((ContentWebView.PageBridge) shadowOf(page).getJavascriptInterface("java")).onClick(command);
        // Idles so the command's effects are in place when the caller checks them.
        Launch.idle();
    }

    /**
     * Opens the drawer, then taps every main-menu entry whose English title equals title, using
     * its index as I-<n>; with no match nothing is tapped.
     */
    private static void contents(ReaderActivity activity, String title) {
        Launch.drawer(activity, 100);
        VerseList menu = activity.getLibrary().getContentCache().getMainMenu();
        for (int i = 0; i < menu.getItems().size(); i++) {
            if (title.equals(((ContentLink) menu.getItems().get(i)).getTitle().getText("en"))) {
                tap(activity.getSupportFragmentManager().findFragmentByTag("Contents"), "I-" + i);
            }
        }
    }

    /**
     * Asserts the item is visible first, so a hidden action fails the test instead of being run
     * through onOptionsItemSelected anyway.
     */
    private static void toolbar(ReaderActivity activity, int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(id).isVisible());
        activity.onOptionsItemSelected(menu.findItem(id));
        Launch.idle();
    }

    private static AudioPlayer player() {
        return ((ReaderApplication) RuntimeEnvironment.getApplication()).getPlaybackManager().getAudioPlayer();
    }

    /** Taps the audio bar's settings button, then the menu entry (0 speed, 1 timer), then a choice. */
    private static void audioMenu(ReaderActivity activity, AudioPlayerFragment viewer, int entry, String choice) {
        // The bar's second child holds its rows of controls; the last row's last child is the
        // settings button.
        ViewGroup rows = (ViewGroup) ((ViewGroup) viewer.getAudioBarView()).getChildAt(1);
        ViewGroup row = (ViewGroup) rows.getChildAt(rows.getChildCount() - 1);
        row.getChildAt(row.getChildCount() - 1).performClick();
        Launch.idle();
        // The menu the button opened is the latest popup window.
        View menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ((View) find(menu, TextView.class, new ArrayList<>()).get(entry).getParent()).performClick();
        // Idles so the entry's Choice screen exists before its link is tapped.
        Launch.idle();
        tap(activity.getSupportFragmentManager().findFragmentByTag("Choice"), choice);
    }

    /** Plays the chapter on show from its middle, then pauses it: the element the page coloured ("('3b')"). */
    private static String highlighted(ReaderActivity activity) throws InterruptedException {
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        AudioButton play = find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0);
        play.performClick();
        Launch.idle();
        ValueSlider seek = find(viewer.getView(), ValueSlider.class, new ArrayList<>()).get(0);
        // Seeks to half the slider's range: 22.5 s of a 45 s asset.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, seek.getMax() / 2, true);
        Thread.sleep(300); // the bar's ticker
        Launch.idle();
        // Read before pausing, so the script is the one the playing position produced.
        String script = shadowOf(find(viewer.getView(), ContentWebView.class, new ArrayList<>()).get(0)).getLastEvaluatedJavascript();
        play.performClick();
        Launch.idle();
        // Keeps the text from the last "('" on; a script without it would give index -1 and throw.
        return script.substring(script.lastIndexOf("('"));
    }

    @Test
    public void highlightPhrasesUntickedInSettingsColoursTheVerseAtOnceAndAfterARestartUntilTickedAgain() throws Exception {
        ReaderActivity activity = Launch.start();
        activity.goToReference(new Reference("C01", "ROM", 1)); // its timings part verse 3 (21 s to 30 s) in phrases
        Launch.idle();
        String page = shadowOf(find(activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView(), ContentWebView.class, new ArrayList<>()).get(0)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<div id=\"3b\" class=\"txs seltxt\">who was born")); // the phrase the page colours
        assertEquals("('3b')", highlighted(activity));
        // The first round unticks the setting and expects the whole verse 3 coloured; the second
        // ticks it again and expects the phrase 3b. Each round checks both at once and after a
        // restart.
        for (boolean phrases : new boolean[] {false, true}) {
            Launch.setting(activity, "Highlight phrases");
            // Back from the settings to the reader before playing.
            Launch.back(activity);
            assertEquals(phrases ? "('3b')" : "('3')", highlighted(activity));
            // A restart rebuilds the activity, so the same element only comes back if the setting
            // was saved.
            activity = Launch.restart();
            assertEquals(phrases ? "('3b')" : "('3')", highlighted(activity));
        }
    }

    @Test
    public void chapterAudioPlaysFromTheAssetAndFromTheServerWithItsBarAndMenus() throws Exception {
        ReaderActivity activity = Launch.start();
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        AudioButton play = find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0);
        play.performClick();
        Launch.idle();
        assertEquals(PlaybackState.PLAYING, play.getAudioState());
        assertEquals(View.VISIBLE, viewer.getAudioBarView().getVisibility());
        // The first chapter, John 1, plays from the packaged asset.
        assertEquals("audio/JHN-01.mp3", player().getSource());

        ValueSlider seek = find(viewer.getView(), ValueSlider.class, new ArrayList<>()).get(0);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, seek.getMax() / 2, true);
        Launch.idle();
        // Half of the 45 s default length.
        assertEquals(22500, player().getCurrentPosition());
        // Verse 3 (18 s to 28 s) is highlighted: the page's element of the verse is the one coloured.
        Thread.sleep(300); // the bar's ticker
        Launch.idle();
        ContentWebView text = find(viewer.getView(), ContentWebView.class, new ArrayList<>()).get(0);
        // The last script colours element 3.
        assertTrue(shadowOf(text).getLastEvaluatedJavascript().endsWith("('3')"));
        assertTrue(shadowOf(text).getLastLoadDataWithBaseURL().data.contains("<div id=\"3\""));

        // The bar's repeat button set to repeat the page: at the chapter's end its audio plays again.
        PlayerController repeat = find(viewer.getView(), PlayerController.class);
        // Clicks at most four times to cycle the repeat modes round to REPEAT_PAGE, so a missing
        // mode cannot loop for ever.
        for (int i = 0; i < 4 && repeat.getRepeatMode() != RepeatMode.REPEAT_PAGE; i++) {
            repeat.performClick();
        }
        // 22.5 s + 23 s = 45.5 s, just past the 45 s end, so the page's audio has started over; a
        // position under 22 500 ms shows it went back to the start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(23));
        assertEquals(PlaybackState.PLAYING, play.getAudioState());
        assertTrue(player().isPlaying() && player().getCurrentPosition() < 22500);

        audioMenu(activity, viewer, 0, "L-0"); // the first speed of the setting
        // L-0 picks the first speed, which must equal the config's audio-speed feature.
        assertEquals(activity.getConfig().getFeatures().getFloat("audio-speed"), player().getSpeed(), 0.001f);
        audioMenu(activity, viewer, 1, "L-1"); // sleep timer 1 minute
        assertTrue(activity.isAudioTimerActive());
        // Pauses before moving between chapters, so the loop below can check that only its play
        // step leaves audio on.
        play.performClick();
        Launch.idle();
        assertEquals(PlaybackState.PAUSED, play.getAudioState());
        // The bar's next and previous buttons: John 2, then John 1 again (not the book's introduction).
        List<AppCompatImageButton> buttons = find(viewer.getAudioBarView(), AppCompatImageButton.class, new ArrayList<>());
        // Button 4 is next and button 0 previous; previous from John 2 goes back to John 1, not to
        // the book's introduction.
        buttons.get(4).performClick();
        Launch.idle();
        assertTrue(Launch.toolbar(activity).contains("John|2|"));
        buttons.get(0).performClick();
        Launch.idle();
        assertTrue(Launch.toolbar(activity).contains("John|1|"));
        // Across books: the title, the place kept and the history follow; the audio of the chapter left stops.
        buttons.get(4).performClick();
        // From John 1, next goes to John 2, where the loop starts.
        Launch.idle();
        for (int i : new int[] {4, 2, 0, 4}) { // Romans 1, played, back to John 2, Romans 1 again
            find(viewer.getAudioBarView(), AppCompatImageButton.class, new ArrayList<>()).get(i).performClick();
            Launch.idle();
            // Previous (0) leads back to John 2; next (4) and play (2) leave Romans 1 on show.
            assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).contains(i == 0 ? "John|2|" : "Romans|1|"));
            // Audio is on only right after play: going back to John 2 stops Romans 1's audio, and
            // coming back to Romans 1 does not start it again.
            assertEquals(i == 2, player() != null && player().isPlaying());
        }
        List<Reference> recent = ((ReaderApp) RuntimeEnvironment.getApplication()).getHistory().getRecent();
        // The newest history entry is Romans 1, written as bible|book|chapter.
        assertEquals("C01|ROM|1", recent.get(recent.size() - 1).format());
        activity = Launch.restart(); // the place kept: Romans 1 opens again
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).contains("Romans|1|"));

        // Romans 2 (from the contents) streams from the audio server.
        String url = "http://127.0.0.1:8093/audio/SMPAUDN2DA/ROM_2.mp3";
        // Measures the file first, so the player gets its real length.
        serve(url);
        contents(activity, "Romans 2");
        viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        play = find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0);
        play.performClick();
        Launch.idle();
        assertEquals(PlaybackState.PLAYING, play.getAudioState());
        assertEquals(url, player().getSource());
        // 783 ms, the length serve worked out from the file's size.
        assertEquals(783, player().getDuration());
        activity = Launch.rotate(); // the audio goes on, and the rebuilt bar's button shows it playing
        viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        assertTrue(player().isPlaying());
        assertEquals(PlaybackState.PLAYING, find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0).getAudioState());
    }

    @Test
    public void aRepeatedSelectionStopsAfterItsLastVerse() throws Exception {
        ReaderActivity activity = Launch.start();
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        ContentWebView shown = find(viewer.getView(), ContentWebView.class, new ArrayList<>()).get(0);
        // Selects verses 2 and 3 through the page's listener, as two taps on the page would.
        shown.getListener().onLinkClicked("SELECT-2");
        shown.getListener().onLinkClicked("SELECT-3");
        PlayerController repeat = find(viewer.getView(), PlayerController.class);
        // Cycles the repeat modes to REPEAT_SELECTION, with the same bound of four clicks.
        for (int i = 0; i < 4 && repeat.getRepeatMode() != RepeatMode.REPEAT_SELECTION; i++) {
            repeat.performClick();
        }
        find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0).performClick();
        Launch.idle();
        ValueSlider seek = find(viewer.getView(), ValueSlider.class, new ArrayList<>()).get(0);
        // Half of 45 s is 22.5 s, inside verse 3.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, seek.getMax() / 2, true);
        // From verse 3 (22.5 s): at its end (28 s) verse 2 (12 s) plays again, verse 4 is not read.
        for (int i = 0; i < 24; i++) {
            // 24 rounds of 500 ms move 12 s of looper time, well past verse 3's end at 28 s.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Launch.settle(100);
            // The 600 ms over 28 s allows for one 500 ms step between checks; a position beyond it
            // would mean verse 4 was read.
            assertTrue(player().getCurrentPosition() + " ms", player().getCurrentPosition() < 28600);
        }
        // After the jump back the audio is still playing, from verse 2's start at 12 s or later.
        assertTrue(player().isPlaying() && player().getCurrentPosition() >= 12000);
    }

    /**
     * Opens the Downloads screen through the drawer, goes into the Sample Bible (item 0), then
     * into the first book with the given title, and returns the screen whose queue now lists that
     * book's chapters.
     */
    private static DownloadFragment downloads(ReaderActivity activity, String book) {
        Launch.drawer(activity, 310);
        DownloadFragment screen = (DownloadFragment) activity.getSupportFragmentManager().findFragmentByTag("Downloads");
        // The top level must list the sample's bible first, or ITEM-0 would open another entry.
        assertEquals("Sample Bible", ((DownloadItem) screen.getQueue().get(0)).getTitle());
        tap(screen, "ITEM-0");
        for (int i = 0; i < screen.getQueue().size(); i++) {
            if (book.equals(((DownloadItem) screen.getQueue().get(i)).getTitle())) {
                tap(screen, "ITEM-" + i);
                // The break stops a later row from being tapped in the chapter-level queue that
                // the tap has just put in place.
                break;
            }
        }
        return screen;
    }

    @Test
    public void aChapterDownloadsThroughTheLocationServiceAndIsDeleted() throws Exception {
        ReaderActivity activity = Launch.start();
        DownloadFragment screen = downloads(activity, "John");
        activity = Launch.rotate(); // the drill-down to John's chapters is kept
        // The rotated activity has a new fragment, so the screen is looked up again.
        screen = (DownloadFragment) activity.getSupportFragmentManager().findFragmentByTag("Downloads");
        DownloadItem chapter = (DownloadItem) screen.getQueue().get(0);
        assertEquals("John 2", chapter.getTitle());
        // Ticks the row; the toolbar action then downloads every ticked row.
        tap(screen, "CHECKBOX-0");
        toolbar(activity, R.id.menu_download);
        // Polls for up to 200 settles until the row reports DOWNLOADED.
        for (int i = 0; i < 200 && chapter.getState() != DownloadState.DOWNLOADED; i++) {
            Launch.settle(20);
        }
        assertEquals(DownloadState.DOWNLOADED, chapter.getState());
        // The download went through the fileset's book-and-chapter path on the server.
        assertTrue(server.getRequests().contains("/bibles/filesets/SMPAUDN2DA/JHN/2"));
        AudioFile audio = activity.getLibrary().findBible("C01").findBook("JHN").findSection(2).getAudioFile();
        File saved = new File(audio.getLocalPath());
        // The saved file has exactly the served size, 30 × 417 = 12 510 bytes.
        assertEquals(30 * 417, saved.length());
        ReaderApp app = (ReaderApp) RuntimeEnvironment.getApplication();
        // The database record points at that same file.
        assertEquals(saved.getPath(), app.getContentManager().getAudioDownloadManager().findInDatabase(new Reference("C01", "JHN", 2)).getLocation());
        assertNotNull(shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0));

        tap(screen, "CHECKBOX-0");
        // Deleting removes the file, the chapter's downloaded flag and its database record.
        toolbar(activity, R.id.menu_delete);
        assertFalse(saved.exists());
        assertFalse(audio.isDownloaded());
        assertNull(app.getContentManager().getAudioDownloadManager().findInDatabase(new Reference("C01", "JHN", 2)));

        // John downloaded and deleted as a book: its row no longer shows it downloaded.
        Launch.drawer(activity, 310);
        screen = (DownloadFragment) activity.getSupportFragmentManager().findFragmentByTag("Downloads");
        // At the top level ITEM-0 opens the bible, whose first row is the book John, ticked and
        // downloaded as a whole.
        tap(screen, "ITEM-0");
        tap(screen, "CHECKBOX-0");
        toolbar(activity, R.id.menu_download);
        for (int i = 0; i < 200 && ((DownloadItem) screen.getQueue().get(0)).getState() != DownloadState.DOWNLOADED; i++) {
            Launch.settle(20);
        }
        assertEquals(DownloadState.DOWNLOADED, ((DownloadItem) screen.getQueue().get(0)).getState());
        tap(screen, "CHECKBOX-0");
        toolbar(activity, R.id.menu_delete);
        assertFalse(audio.isDownloaded());
        // After the delete the book's row is back to NOT_DOWNLOADED_YET.
        assertEquals(DownloadState.NOT_DOWNLOADED_YET, ((DownloadItem) screen.getQueue().get(0)).getState());
    }

    /** Starts the app and goes to John 2 with the audio bar's next button: its audio is the download source s3's. */
    private static AudioPlayerFragment startOnJohnTwo() throws InterruptedException {
        ReaderActivity activity = Launch.start();
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        // Button 4 of the bar moves on to the next chapter, John 2.
        find(viewer.getAudioBarView(), AppCompatImageButton.class, new ArrayList<>()).get(4).performClick();
        Launch.idle();
        return viewer;
    }

    @Test
    public void aChapterOfADownloadSourceIsDownloadedWhenPlayed() throws Exception {
        AudioPlayerFragment viewer = startOnJohnTwo();
        ReaderActivity activity = (ReaderActivity) viewer.getActivity();
        AudioButton play = find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0);
        ConnectivityManager network = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        // With no active network, playing a chapter that must first be downloaded only shows a
        // toast.
        shadowOf(network).setActiveNetworkInfo(null);
        play.performClick();
        Launch.idle();
        assertEquals("Connect to the internet to download the audio.", ShadowToast.getTextOfLatestToast());
        // With the network back, play asks before downloading.
        shadowOf(network).setActiveNetworkInfo(online);
        play.performClick();
        Launch.idle();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Download the audio of this chapter?", ((TextView) ask.findViewById(android.R.id.message)).getText().toString());
        // Declining leaves the chapter paused.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Launch.idle();
        assertEquals(PlaybackState.PAUSED, play.getAudioState());
        play.performClick();
        Launch.idle();
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        find(ask.getWindow().getDecorView(), CheckBox.class).performClick(); // download automatically from now on
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Playback starts once the download has finished, polled for up to 200 settles.
        for (int i = 0; i < 200 && play.getAudioState() != PlaybackState.PLAYING; i++) {
            Launch.settle(20);
        }
        assertEquals(PlaybackState.PLAYING, play.getAudioState());
        // It plays from the saved file, not from the server's URL.
        assertEquals(activity.getLibrary().findBible("C01").findBook("JHN").findSection(2).getAudioFile().getLocalPath(), player().getSource());
        // The ticked box stored auto as the download mode.
        assertEquals("auto", activity.getConfig().getFeatures().getString("audio-download-mode"));
        activity = Launch.restart(); // the choice is kept
        assertEquals("auto", activity.getConfig().getFeatures().getString("audio-download-mode"));
    }

    @Test
    public void aChapterDownloadedWhilePlayedOverARotationPlaysFromItsFileAfterARestart() throws Exception {
        AudioPlayerFragment viewer = startOnJohnTwo();
        ReaderActivity activity = (ReaderActivity) viewer.getActivity();
        find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0).performClick();
        Launch.idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        activity = Launch.rotate(); // while the chapter downloads
        AudioFile audio = activity.getLibrary().findBible("C01").findBook("JHN").findSection(2).getAudioFile();
        // Waits for up to 200 settles for the chapter to be marked downloaded.
        for (int i = 0; i < 200 && !audio.isDownloaded(); i++) {
            Launch.settle(20);
        }
        // One more settle before the request count is taken as the baseline.
        Launch.settle(200);
        assertTrue(new File(audio.getLocalPath()).exists());
        // After the restart, playing must add no request to this count.
        int requests = server.getRequests().size();

        activity = Launch.restart(); // John 2 opens again, with the audio off
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).contains("John|2|"));
        viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        ContentWebView page = find(viewer.getView(), ContentWebView.class);
        shadowOf(page).getWebViewClient().onPageFinished(page, ContentWebView.BASE_URL); // the page's look for downloaded audio
        // Looked up again, since the restart built a new library.
        audio = activity.getLibrary().findBible("C01").findBook("JHN").findSection(2).getAudioFile();
        for (int i = 0; i < 200 && !audio.isDownloaded(); i++) {
            Launch.settle(20);
        }
        // The latest dialog before play; had play asked to download, a new dialog would replace
        // it.
        Dialog asked = ShadowDialog.getLatestDialog();
        AudioButton play = find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0);
        play.performClick();
        Launch.idle();
        // No new dialog: the downloaded chapter plays without asking.
        assertSame(asked, ShadowDialog.getLatestDialog());
        assertEquals(PlaybackState.PLAYING, play.getAudioState());
        assertEquals(audio.getLocalPath(), player().getSource());
        // No further server requests, so the audio came from the file.
        assertEquals(requests, server.getRequests().size());
        // The Downloads screen keeps the chapter's record: John 2 stays downloaded.
        DownloadItem chapter = (DownloadItem) downloads(activity, "John").getQueue().get(0);
        assertEquals("John 2", chapter.getTitle());
        assertEquals(DownloadState.DOWNLOADED, chapter.getState());
        assertTrue(audio.isDownloaded());
    }

    @Test
    public void aFileTheServerLacksShowsTheFailureMessage() throws Exception {
        ReaderActivity activity = Launch.start();
        // Points Romans 2 at a file name the server does not have, so its download fails.
        activity.getLibrary().findBible("C01").findBook("ROM").findSection(2).getAudioFile().setFileName("ROM_9.mp3");
        DownloadFragment screen = downloads(activity, "Romans");
        tap(screen, "CHECKBOX-0");
        toolbar(activity, R.id.menu_download);
        Dialog dialog = null;
        // Polls for up to 200 settles until a dialog appears.
        for (int i = 0; i < 200 && dialog == null; i++) {
            Launch.settle(20);
            dialog = ShadowDialog.getLatestDialog();
        }
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        assertTrue(message, message.startsWith("The audio of Romans 2 could not be downloaded."));

        // The app opened from a "cancel downloads" notification shows the downloads and asks.
        Launch.controller = org.robolectric.Robolectric.buildActivity(ReaderActivity.class, new android.content.Intent(activity, ReaderActivity.class)
                .putExtra("notification-action", "notification-action-cancel-download")).setup();
        Launch.idle();
        // The activity opened from the notification shows the Downloads screen.
        assertEquals("71:Downloads|", Launch.toolbar(Launch.controller.get()));
    }

    @Test
    public void theRadioPlaysTheStationsStream() throws Exception {
        String url = "http://127.0.0.1:8093/radio/radio1";
        // Measured before the app starts, so the station's stream gets its served length.
        serve(url);
        ReaderActivity activity = Launch.start();
        contents(activity, "Radio");
        Fragment radio = activity.getSupportFragmentManager().findFragmentByTag("Radio");
        PlayButton button = find(radio.getView(), PlayButton.class, new ArrayList<>()).get(0);
        button.performClick();
        // Right after the click, before idling, the button shows PREPARING; idling lets the player
        // become ready.
        assertEquals(PlaybackState.PREPARING, button.getState());
        Launch.idle();
        assertEquals(PlaybackState.PLAYING, button.getState());
        assertEquals(url, player().getSource());
        assertTrue(player().isPlaying());
        button.performClick();
        // Pausing takes effect at once, with no idle needed.
        assertEquals(PlaybackState.PAUSED, button.getState());
        assertFalse(player().isPlaying());
    }

    @Test
    public void aRadioOnlyAppStartsOnItsRadioScreenWithItsDrawer() throws Exception {
        String url = "http://127.0.0.1:8093/radio/radio1";
        serve(url);
        // Removes the contents, books and layouts from the config XML, so the app is radio-only.
        // (?s) lets .* cross lines, and greedy matching takes each from its first opening tag to
        // its last closing one.
        ReaderActivity activity = Launch.start(xml -> xml.replaceAll("(?s)<contents>.*</contents>|<books .*</books>|<layouts .*</layouts>", ""));
        assertEquals("90:Sample Radio|", Launch.toolbar(activity));
        find((View) activity.findViewById(R.id.toolbar), AppCompatImageButton.class).performClick(); // the drawer button
        // One second of looper time runs the drawer's opening slide.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        activity.findViewById(R.id.drawer_layout).computeScroll(); // the frame that ends the slide
        Launch.idle();
        assertTrue(activity.isDrawerOpen());
        // The Radio screen's play button, found while the drawer is open.
        find(activity.getSupportFragmentManager().findFragmentByTag("Radio").getView(), PlayButton.class).performClick();
        Launch.idle();
        assertTrue(player().isPlaying() && url.equals(player().getSource()));
    }
}
