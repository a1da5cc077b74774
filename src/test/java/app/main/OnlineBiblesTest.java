/*
 * Exercises adding online Bibles through the layout screen and picker against a
 * BiblePlatformServer on port 8091, whose base URL reaches the app through the landatro.base-url
 * system property. Each test starts the app with Launch and walks the drawer, layout tabs, picker
 * search and rows like a user. Results are checked through the model (Library, Bible), files under
 * the app's files dir, and the HTML last loaded into shadow WebViews. Several tests stop the
 * server to force network failures. They always build a new one in a finally block, so the static
 * platform is running again for later steps and later tests.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.IOException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.landatro.BookCollectionFragment;
import app.landatro.LandaTroPickerFragment;
import app.landatro.LayoutDialogFragment;
import app.publication.Bible;
import server.BiblePlatformServer;

/**
 * The online-Bibles jobs from the app's start, against the local stand-in of the Bible platform:
 * adding a Bible from the layout screen, reading it (and its cache), its info page, no app key.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineBiblesTest {
    /**
     * Shared by all tests and replaced with a new instance each time a test stops it, so
     * stopPlatform always stops the current one.
     */
    private static BiblePlatformServer platform;

    @BeforeClass
    public static void startPlatform() throws IOException {
        platform = new BiblePlatformServer(8091);
        // Must be set before any activity starts so that the app builds its platform URLs from the
        // local server.
        System.setProperty("landatro.base-url", platform.getBaseUrl());
    }

    @AfterClass
    public static void stopPlatform() {
        System.clearProperty("landatro.base-url");
        platform.stop();
    }

    /**
     * The fragment in the content frame is taken as the current screen; the asserts compare its
     * type.
     */
    private static Fragment shown(ReaderActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The first WebView under the view whose page contains the text, or null. */
    private static WebView webShowing(View view, String text) {
        // Matches only pages given by loadDataWithBaseURL, and only that view's last such page. A
        // WebView with no such load is skipped, not treated as an error.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null
                && shadowOf((WebView) view).getLastLoadDataWithBaseURL().data.contains(text)) {
            return (WebView) view;
        }
        // Putting the instanceof check in the loop condition skips the children scan for views
        // that are not groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = webShowing(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Taps the row of the picker's list whose text contains the given text. */
    private static void pick(ReaderActivity activity, String text) throws InterruptedException {
        // Waits first so the list can be filled from the server before its rows are read.
        Launch.settle(300);
        ListView list = shown(activity).getView().findViewById(IdRes.landatroList);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Builds a new row from the adapter instead of using the on-screen one, so off-screen
            // rows can be matched as well. The row's text is read from its first child.
            View row = list.getAdapter().getView(i, null, list);
            TextView first = (TextView) ((android.view.ViewGroup) row).getChildAt(0);
            if (first.getText().toString().contains(text)) {
                // The position is also passed as the item id.
                list.performItemClick(row, i, i);
                Launch.idle();
                return;
            }
        }
        // Failing with the row count helps tell an empty list, for example after a failed fetch,
        // from an unmatched name.
        throw new AssertionError("no row " + text + " among " + list.getAdapter().getCount());
    }

    /** Adds the platform's Spanish Bible from the layout screen (on its page-th layout tab). */
    private static Bible addSpanishBible(ReaderActivity activity, int page) throws InterruptedException {
        // Searches "espan", taps the row containing "Español" and then the one containing "BDE",
        // and looks the result up by numeric id 201.
        return addBible(activity, page, "espan", "Español", "BDE", 201);
    }

    private static Bible addBible(ReaderActivity activity, int page, String search, String language, String bible, int id) throws InterruptedException {
        // The following assert expects drawer item 102 to open the layout screen.
        Launch.drawer(activity, 102);
        assertTrue(shown(activity) instanceof LayoutDialogFragment);
        ((ViewPager) shown(activity).getView().findViewById(IdRes.layout_pager)).setCurrentItem(page);
        Launch.idle();
        shown(activity).getView().findViewById(IdRes.layout_add_button).performClick();
        Launch.idle();
        assertTrue(shown(activity) instanceof LandaTroPickerFragment);
        // Lets the language list load before the search text filters it.
        Launch.settle(300);
        ((EditText) shown(activity).getView().findViewById(IdRes.landatroSearch)).setText(search);
        pick(activity, language);
        pick(activity, bible);
        // Gives the download of the chosen Bible time to finish and the picker time to return to
        // the layout screen.
        Launch.settle(500);
        assertTrue(shown(activity) instanceof LayoutDialogFragment);
        // Returns null if the download did not register a Bible with this id; callers assert on
        // it.
        return activity.getLibrary().findBookById(id);
    }

    @Test
    public void addsABibleFromTheLayoutScreenAndReadsIt() throws Exception {
        ReaderActivity activity = Launch.start();
        Bible added = addSpanishBible(activity, 0);
        assertNotNull(added);
        assertEquals("Biblia de Ejemplo", added.getTitle());
        // The added Bible's collection file is kept on disk under the app's files dir.
        assertTrue(new File(activity.getFilesDir(), "landatro/201/book-collection.xml").isFile());
        // picked for the single pane and read; then Layout and back with nothing changed: the same page
        String link = "I-" + activity.getLibrary().getBooksForLayout(app.booklist.DataSource.SINGLE_PANE).indexOf(added);
        // The link is "I-" followed by the Bible's index in the single-pane list. If the Bible is
        // missing, the index is -1, no page matches, and the next line throws.
        WebView list = webShowing(shown(activity).getView(), "href=\"" + link + "\"");
        // Calls the WebViewClient directly to stand for tapping the link, prefixed as a page
        // loaded from android_asset would resolve it.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "file:///android_asset/" + link);
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done));
        Launch.settle(1000);
        // Records the reader's toolbar so that a visit to Layout with no changes can be shown to
        // return to the same screen.
        String reader = Launch.toolbar(activity);
        Launch.drawer(activity, 102);
        Launch.back(activity);
        Launch.settle(500);
        assertEquals(reader, Launch.toolbar(activity));
        assertEquals(added, activity.getLibrary().getCurrentCollection());
        // Reading starts at chapter JHN, page 1.
        assertEquals("JHN 1", activity.getLibrary().getCurrentChapter().getId() + " " + activity.getLibrary().getCurrentPage().getNumber());
        assertNotNull(webShowing(activity.getWindow().getDecorView(), "En el principio era el Verbo"));
        // The sample's English text must not be showing while only the added Bible is in the
        // layout.
        assertNull(webShowing(activity.getWindow().getDecorView(), "In the beginning was the Word"));
        // A cold restart opens the layout and the Bible read last.
        activity = Launch.restart();
        // The Bible read last is kept across the cold restart by numeric id.
        assertEquals(201, activity.getLibrary().getCurrentCollection().getNumericId());
        assertNotNull(webShowing(activity.getWindow().getDecorView(), "En el principio era el Verbo"));
    }

    @Test
    public void readsTheAddedBibleBesideTheSampleAndCachesItsChapter() throws Exception {
        ReaderActivity activity = Launch.start();
        Bible added = addSpanishBible(activity, 1); // the two-pane tab: the added Bible goes to pane 2
        platform.stop(); // the server is down when its chapter is first shown: the page stays blank
        try {
            activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done));
            Launch.settle(1000);
            // With the server down the chapter cannot be fetched, so no WebView shows its text
            // yet.
            assertNull(webShowing(activity.getWindow().getDecorView(), "En el principio era el Verbo"));
        } finally {
            // A new server replaces the stopped one even if the assert above failed.
            platform = new BiblePlatformServer(8091);
        }
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Either no dialog was ever created, or the last one was closed.
        assertTrue(dialog == null || !dialog.isShowing()); // the picker's progress closed
        // The two-pane layout shows the sample and the added Bible together.
        assertEquals(2, activity.getLibrary().getDisplayedCollections().size());
        assertTrue(activity.getLibrary().getDisplayedCollections().contains(added));
        // The device turned, the page is drawn again: fetched now, the chapter shows.
        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // The configuration change recreates the activity, so it is taken again from the
        // controller and its pages are fetched anew.
        Launch.controller.configurationChange(landscape);
        activity = Launch.controller.get();
        Launch.settle(1000);
        assertNotNull(webShowing(activity.getWindow().getDecorView(), "En el principio era el Verbo"));
        // The fetched chapter is held in the model and also written to disk as JHN-001.yvr.
        assertTrue(added.getBook("JHN").getOrCreatePage(1).getContent().contains("En el principio era el Verbo"));
        assertTrue(new File(activity.getFilesDir(), "landatro/201/JHN-001.yvr").isFile());
        // With the platform stopped, the restarted app keeps the two panes and reads the chapter from its cache.
        platform.stop();
        try {
            activity = Launch.restart();
            Launch.settle(500);
            assertNotNull(webShowing(activity.getWindow().getDecorView(), "En el principio era el Verbo"));
            // Both panes draw after restart with the server down: the Spanish chapter from its
            // cache file and the sample's English text.
            assertNotNull(webShowing(activity.getWindow().getDecorView(), "In the beginning was the Word"));
            // Add Bible with the platform down: its failure stays on screen when both language lists fail.
            Launch.drawer(activity, 102);
            shown(activity).getView().findViewById(IdRes.layout_add_button).performClick();
            Launch.settle(500);
            android.app.Dialog failed = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(failed.isShowing());
            // The failure dialog stays showing, and its message is the connection error text.
            assertTrue(((TextView) failed.findViewById(android.R.id.message)).getText().toString().startsWith("Failed to connect to"));
        } finally {
            platform = new BiblePlatformServer(8091);
        }
    }

    @Test
    public void anAddedBibleKeepsItsIntroductionsOfflineAndAFailedBibleListKeepsItsMessage() throws Exception {
        ReaderActivity activity = Launch.start();
        Bible added = addBible(activity, 0, "english", "English", "SEB", 101);
        String link = "I-" + activity.getLibrary().getBooksForLayout(app.booklist.DataSource.SINGLE_PANE).indexOf(added);
        WebView list = webShowing(shown(activity).getView(), "href=\"" + link + "\"");
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "file:///android_asset/" + link);
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done));
        Launch.settle(1000);
        ViewPager pager = Launch.find(shown(activity).getView(), ViewPager.class);
        // One page back from John 1 is the book's introduction.
        pager.setCurrentItem(pager.getCurrentItem() - 1); // John's introduction, before John 1
        Launch.settle(1000);
        assertNotNull(webShowing(activity.getWindow().getDecorView(), "tells of the Word who became flesh"));
        // Offline after a restart, the introduction is still John's first page, read from the cache.
        platform.stop();
        try {
            activity = Launch.restart();
            Launch.settle(500);
            assertNotNull(webShowing(activity.getWindow().getDecorView(), "tells of the Word who became flesh"));
        } finally {
            platform = new BiblePlatformServer(8091);
        }
        // Add Bible: the languages load, the language's Bible list fails; its message stays and no row tapped crashes.
        Launch.drawer(activity, 102);
        shown(activity).getView().findViewById(IdRes.layout_add_button).performClick();
        // The server is still up here, so the language list loads; it is stopped only after the
        // search, so the next fetch fails.
        Launch.settle(300);
        ((EditText) shown(activity).getView().findViewById(IdRes.landatroSearch)).setText("english");
        platform.stop();
        try {
            pick(activity, "English");
            Launch.settle(300);
            android.app.Dialog failed = org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertTrue(((TextView) failed.findViewById(android.R.id.message)).getText().toString().startsWith("Failed to connect to"));
            ListView rows = shown(activity).getView().findViewById(IdRes.landatroList);
            for (int i = 0; i < rows.getAdapter().getCount(); i++) {
                // Taps every remaining row. None of these taps may leave the picker or close the
                // failure dialog, as the assert below checks.
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
            assertTrue(failed.isShowing() && shown(activity) instanceof LandaTroPickerFragment);
        } finally {
            platform = new BiblePlatformServer(8091);
        }
    }

    @Test
    public void showsTheAddedBiblesInfoFromTheLayoutScreen() throws Exception {
        ReaderActivity activity = Launch.start();
        Bible added = addSpanishBible(activity, 0);
        // the single-pane tab lists the added Bible with an info link
        String link = "M-" + activity.getLibrary().getBooksForLayout(app.booklist.DataSource.SINGLE_PANE).indexOf(added);
        // "M-" links open a Bible's info page; the index is the same as for the reading link.
        WebView list = webShowing(shown(activity).getView(), "href=\"" + link + "\"");
        // only the added Bible can be removed, not the sample's own
        assertEquals(1, shadowOf(list).getLastLoadDataWithBaseURL().data.split("layout-remove").length - 1);
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "file:///android_asset/" + link);
        Launch.idle();
        assertTrue(shown(activity) instanceof BookCollectionFragment);
        // Screen type 52 shows the title text and no visible menu items.
        assertEquals("52:About this Bible|", Launch.toolbar(activity));
        // The info page is the first WebView in the fragment whose loaded HTML has an h1 element.
        String info = shadowOf(webShowing(shown(activity).getView(), "<h1>")).getLastLoadDataWithBaseURL().data;
        // The page HTML is the assertion message, so a failure shows what was loaded.
        assertTrue(info, info.contains("Biblia de Ejemplo") && info.contains("Dominio público.") && info.contains("Juan"));
    }

    @Test
    public void withoutAnAppKeyNoBibleCanBeAdded() throws Exception {
        // Removes the app-key element from the definition before the app reads it. The dot does
        // not match line breaks, so the element is removed only when it sits on one line.
        ReaderActivity activity = Launch.start(xml -> xml.replaceAll("<app-key>.*</app-key>", ""));
        Launch.drawer(activity, 102);
        // Without an app key the Add button is GONE, so the picker cannot be reached from the
        // layout screen.
        assertEquals(View.GONE, shown(activity).getView().findViewById(IdRes.layout_add_button).getVisibility());
    }
}
