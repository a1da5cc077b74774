/*
 * Starts the app through Launch the way the launcher would and checks the first screen it lands
 * on: the library is loaded, John 1 is shown in the audio player fragment, and the drawer carries
 * its main items.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.Menu;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app starts from its manifest's application and launcher activity, reads the sample library
 * from the assets and shows its first screen with the drawer (the access checks: AccessJobsTest).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Delegates to the shared Launch helper so the start matches the other tests in this package.
     */
    private static ReaderActivity start() throws InterruptedException {
        return Launch.start();
    }

    @Test
    public void showsTheFirstChapterAndTheDrawer() throws Exception {
        ReaderActivity activity = start();
        assertTrue(activity.isLibraryLoaded());
        assertEquals("JHN", activity.getLibrary().getCurrentChapter().getId());
        assertEquals(1, activity.getLibrary().getCurrentPage().getNumber());
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        assertTrue(shown instanceof app.reader.AudioPlayerFragment);
        Menu drawer = activity.getNavigationView().getMenu();
        // Drawer items are found by their item ids; titles are checked only where the label itself
        // matters.
        assertEquals("Search", drawer.findItem(101).getTitle().toString());
        assertNotNull(drawer.findItem(103)); // history
        assertNotNull(drawer.findItem(315)); // reading plans
        assertEquals("Contents", drawer.findItem(100).getTitle().toString());
    }
}
