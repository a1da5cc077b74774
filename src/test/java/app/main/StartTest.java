package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;

import androidx.fragment.app.Fragment;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.access.SecuritySettings;
import app.model2.ExpiryType;
import config.AccessMode;

/**
 * The app starts from its manifest's application and launcher activity, reads the sample library
 * from the assets and shows its first screen with the drawer; the access checks hold the content
 * back.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static ReaderApplication app() {
        return (ReaderApplication) RuntimeEnvironment.getApplication();
    }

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
        assertEquals("Search", drawer.findItem(101).getTitle().toString());
        assertNotNull(drawer.findItem(103)); // history
        assertNotNull(drawer.findItem(315)); // reading plans
        assertNull(drawer.findItem(100)); // no contents screens in the sample
    }

    @Test
    public void aPinHoldsTheContentBack() throws Exception {
        SecuritySettings security = app().getScriptureReader().getSettings().getSecurity();
        security.setPin("2468");
        ReaderActivity activity = start();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("PIN"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("BookViewer"));
        activity.onPinEntered(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("BookViewer"));
    }

    @Test
    public void anAccessCodeOrAnExpiredAppStaysLocked() throws Exception {
        app().getScriptureReader().getSettings().getAccessConfig().setAccessMode(AccessMode.CODE_REQUIRED);
        ReaderActivity locked = start();
        assertNull(locked.getSupportFragmentManager().findFragmentByTag("BookViewer"));

        app().getScriptureReader().getSettings().getAccessConfig().setAccessMode(AccessMode.OPEN);
        SecuritySettings security = app().getScriptureReader().getSettings().getSecurity();
        security.getExpiry().setExpiryType(ExpiryType.TIME_LIMIT_DAYS);
        security.getExpiry().setTimeLimitDays(30);
        Calendar installed = Calendar.getInstance();
        installed.add(Calendar.DAY_OF_MONTH, -31);
        app().getPreferences().edit().putLong("first-run-time", installed.getTimeInMillis()).commit();
        ReaderActivity expired = start();
        assertTrue(expired.isExpired());
        assertNull(expired.getSupportFragmentManager().findFragmentByTag("BookViewer"));
    }
}
