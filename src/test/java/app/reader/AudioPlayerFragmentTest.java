/*
 * Drives the reader activity under Robolectric to check the audio player fragment. Clicking the
 * audio button starts playback, the page's WebView is told which verse to highlight, and a second
 * click pauses. Both tests first install the same media shadows: a file-descriptor transform that
 * gives each asset a key from its offset, and a media-info provider that reports every source as
 * 45000 ms long, so the player can prepare. The helpers run the paused main looper and walk the
 * view tree to find widgets by type.
 */
package app.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import app.audio.PlaybackState;
import app.main.ReaderActivity;
import widgets.AudioButton;

/**
 * The book viewer plays the chapter's audio from the app's assets and highlights the verse its
 * timing file says is being read.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerFragmentTest {

    /**
     * Runs every task queued on the paused main looper, so callbacks posted by clicks and player
     * events take effect before anything is asserted.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches the view tree depth-first, adds every view of the given type to found, the root
     * included, and returns that same list. Callers take element 0, which is the first match in
     * tree order.
     */
    private static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
        return found;
    }

    @Test
    public void playingTheChapterHighlightsTheVerseBeingRead() throws Exception {
        // The sample's JHN-01.mp3 lasts 45 s; verse 2 is read from 12 s to 18 s (timings/JHN-01.txt).
        // Robolectric keys a file descriptor by its private field, closed to reflection on Java 17.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every data source reports a duration of 45000 ms and a preparation delay of 0.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(45000, 0));
        ReaderActivity activity = app.main.Launch.start(); // a first run would open the contents
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        AudioButton play = find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0);

        play.performClick();
        idle();
        assertEquals(PlaybackState.PLAYING, play.getAudioState());

        // Moving the looper clock forward 13 s puts playback inside verse 2's window of 12 s to 18
        // s. The highlight script run last on the page must therefore name verse '2'.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(13));
        Thread.sleep(400);
        idle();
        WebView page = find(viewer.getView(), WebView.class, new ArrayList<>()).get(0);
        // The script itself is the failure message, so a failed check shows what was evaluated.
        assertTrue(shadowOf(page).getLastEvaluatedJavascript(), shadowOf(page).getLastEvaluatedJavascript().contains("('2')"));

        play.performClick();
        idle();
        assertEquals(PlaybackState.PAUSED, play.getAudioState());
    }

    @Test
    public void pausingTheChapterLetsTheScreenSleepAgain() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(45000, 0));
        ReaderActivity activity = app.main.Launch.start();
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        AudioButton play = find(viewer.getView(), AudioButton.class, new ArrayList<>()).get(0);

        play.performClick();
        idle();
        // While playing, the fragment's root view keeps the screen on. Pausing must clear that
        // flag again.
        assertTrue(viewer.getView().getKeepScreenOn());

        play.performClick();
        idle();
        assertEquals(PlaybackState.PAUSED, play.getAudioState());
        assertFalse(viewer.getView().getKeepScreenOn());
    }
}
