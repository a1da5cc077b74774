/*
 * Robolectric tests drive ReaderActivity through the Launch helpers and check what each screen
 * shows. A test starts, restarts or rotates the activity, opens drawer entries, and taps page
 * links by calling the web view client's shouldOverrideUrlLoading directly. It then inspects the
 * HTML the web views last loaded, the toolbar text, started intents, window flags and the stored
 * config. The private helpers shown, html, tap, pick, panelRow and chapterPage are the shared
 * path: they always read whatever fragment currently fills content_frame. Every step that changes
 * state is followed by Launch.idle or Launch.settle before anything is read. Persistence is
 * checked by reading the same state again from the new activity that Launch.restart, Launch.start
 * or Launch.rotate returns.
 */
package app.main;

import static app.main.Launch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.plans.PlansFragment;
import app.reader.AboutFragment;
import app.reader.BookPageFragment;
import app.reader.BookTabsFragment;
import app.reader.SettingsFragment;
import org.renvaren.app.android.common.components.TouchImageView;

/**
 * The reading app's screens from the start: the contents and their links, the about page and the
 * image viewer, settings and text appearance, the song book.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Returns null when content_frame holds no fragment; callers dereference the result at once,
     * so each one assumes some screen is shown.
     */
    private static Fragment shown(ReaderActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /** The page the fragment's web view shows. */
    private static String html(Fragment fragment) {
        // Reads Robolectric's record of the last loadDataWithBaseURL call. If the view never
        // loaded data that way, the record is null and .data throws, which fails the test.
        return shadowOf(find(fragment.getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
    }

    /** The chapter page on show in the book viewer (the newest, after a reload). */
    private static String chapterPage(ReaderActivity activity) {
        // Starting from the empty string means "no page found" makes every later contains check
        // false rather than throwing.
        String html = "";
        // The loop keeps overwriting html, so when several pages pass the filter, the last one in
        // the child manager's list wins. The filter on resumed and visible leaves out neighbouring
        // pages that a pager keeps alive off screen.
        for (Fragment page : shown(activity).getChildFragmentManager().getFragments()) {
            if (page instanceof BookPageFragment && page.isResumed() && page.getUserVisibleHint()) {
                html = html(page);
            }
        }
        return html;
    }

    /** Taps a link of the page on show. */
    private static void tap(ReaderActivity activity, String link) {
        // Calling the client with a bare id such as "I-3" skips any click handling; the id is
        // passed as the URL exactly as given.
        WebView view = find(shown(activity).getView(), WebView.class);
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, link);
        // Idling runs the work the link posted, so the next shown() sees the new screen.
        Launch.idle();
    }

    /**
     * The sample with a news feed and, after the first screen's seven items, a carousel and a grid
     * of two cards each (I-7 to I-10), a feed section, a feed link (I-11), a link that opens John 1
     * in two panes (I-12), a document link (I-13), a feed section naming no feed and the verse of the
     * day (I-14).
     */
    private static ReaderActivity startWithCardsAndFeeds() throws Exception {
        // The feed element is left open here; the start transform below closes it. Three items are
        // built so that a section limited to two visibly drops the third.
        StringBuilder news = new StringBuilder("<feeds><feed id=\"news\" title=\"Parish news\">");
        for (int i = 1; i <= 3; i++) {
            // Each item's title, summary, date and link are built from i. For i = 3 this gives
            // "Notice 3" and "Summary 3", which only the full feed page is expected to show.
            news.append("<feed-item title=\"Notice " + i + "\" date=\"2026-12-0" + i + "\" image=\"illustrations/picture.png\" summary=\"Summary " + i + "\" link=\"https://example.org/" + i + "\"/>");
        }
        // The order of these items fixes the I-n ids the tests tap, so moving, adding or removing
        // one shifts every later id.
        String items = "<contents-item type=\"carousel\"><title lang=\"en\">Carousel</title>"
                + "<contents-item link=\"reference\" key=\"C01|JHN|1\"><title lang=\"en\">Card one</title></contents-item>"
                + "<contents-item link=\"screen\" key=\"2\"><title lang=\"en\">Card two</title></contents-item></contents-item>"
                + "<contents-item type=\"grid\"><title lang=\"en\">Grid</title>"
                + "<contents-item link=\"other\" target-type=\"about\"><title lang=\"en\">Tile one</title></contents-item>"
                + "<contents-item link=\"other\" target-type=\"image\" target=\"picture.png\"><title lang=\"en\">Tile two</title></contents-item></contents-item>"
                + "<contents-item type=\"feed\" feed-id=\"news\" max-items=\"2\"><title lang=\"en\">Latest news</title></contents-item>"
                + "<contents-item link=\"other\" target-type=\"feed\" target=\"news\"><title lang=\"en\">All news</title></contents-item>"
                + "<contents-item link=\"reference\" key=\"C01|JHN|1\" layout-mode=\"two-pane\" layout-collections=\"C01 C02\"><title lang=\"en\">Side by side</title></contents-item>"
                + "<contents-item link=\"other\" target-type=\"document\" target=\"text-on-image-renderer.html\"><title lang=\"en\">Document</title></contents-item>"
                + "<contents-item type=\"feed\" feed-id=\"none\"><title lang=\"en\">Lost feed</title></contents-item>"
                + "<contents-item type=\"verse-of-the-day\"><title lang=\"en\">Verse of the day</title></contents-item>";
        // The transform puts the feeds before the contents and appends the items to the first
        // contents-screen only, because replaceFirst touches the first closing tag alone.
        ReaderActivity activity = Launch.start(xml -> xml.replace("<contents>", news + "</feed></feeds><contents>")
                .replaceFirst("</contents-screen>", items + "</contents-screen>"));
        // Drawer entry 100 brings up the contents page that all the tests here read and tap.
        Launch.drawer(activity, 100);
        return activity;
    }

    @Test
    public void carouselAndGridCardsShowUnderTheirTitlesAndOpenTheirTargets() throws Exception {
        // Card two links to screen 2, and Tile two links to the image picture.png.
        ReaderActivity activity = startWithCardsAndFeeds();
        String page = html(shown(activity));
        // Both section headings must appear, with their titles, in the class names the page uses
        // for them.
        assertTrue(page, page.contains("contents-carousel-heading-title\">Carousel<") && page.contains("contents-grid-heading-title\">Grid<"));
        // Each card's id must come before that card's title, so an id is written ahead of the
        // title it belongs to.
        assertTrue(page, page.indexOf("id=\"I-8\"") < page.indexOf(">Card two<") && page.indexOf("id=\"I-10\"") < page.indexOf(">Tile two<"));
        tap(activity, "I-8");
        assertTrue(html(shown(activity)).contains("Locked Quiz")); // screen 2
        Launch.back(activity);
        tap(activity, "I-10");
        // The bare target "picture.png" arrives in the intent as "illustrations/picture.png".
        // getNextStartedActivity also consumes the intent it returns.
        assertEquals("illustrations/picture.png", shadowOf(activity).getNextStartedActivity().getStringExtra("image-filename"));
    }

    @Test
    public void aFeedShowsItsFirstEntriesAndItsLinkOpensAllOfThemUnderItsTitle() throws Exception {
        ReaderActivity activity = startWithCardsAndFeeds();
        String page = html(shown(activity));
        // max-items is 2 and the feed has three items, so Notice 2 is shown and Notice 3 is not.
        assertTrue(page, page.contains(">Latest news<") && page.contains(">Notice 2<") && !page.contains(">Notice 3<"));
        assertFalse(page, page.contains("Lost feed")); // a feed the definition lacks writes nothing
        tap(activity, "I-11");
        // The toolbar string must begin with its number prefix followed by the feed's title, not
        // the link's title "All news".
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("9:Parish news|"));
        page = html(shown(activity));
        // The full feed page lists all three items, each with its date and its summary.
        assertTrue(page, page.contains(">Notice 1<") && page.contains(">Notice 3<") && page.contains(">2026-12-03<") && page.contains(">Summary 3<"));
        Launch.back(activity);
        // The heading's id is FEED- followed by the section's feed-id, here "news".
        tap(activity, "FEED-news"); // the section's heading opens the feed too
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("9:Parish news|"));
    }

    @Test
    public void aLinkWithALayoutChangeOpensThePassageInTwoPanes() throws Exception {
        ReaderActivity activity = startWithCardsAndFeeds();
        tap(activity, "I-12");
        Launch.settle(200);
        // The link's layout-mode attribute has to change the stored layout mode itself, not just
        // the screen it opens.
        assertEquals(app.booklist.DataSource.TWO_PANE, activity.getLibrary().getSettings().getLayoutMode());
        String viewer = "";
        // find with a list collects every WebView under the screen. Views that never loaded data
        // are skipped, so only loaded panes add to the joined text.
        for (WebView pane : find(shown(activity).getView(), WebView.class, new java.util.ArrayList<>())) {
            viewer += shadowOf(pane).getLastLoadDataWithBaseURL() != null ? shadowOf(pane).getLastLoadDataWithBaseURL().data : "";
        }
        // Both phrases must appear in the joined text, which needs more than one pane to have
        // loaded.
        assertTrue(viewer, viewer.contains("made through him") && viewer.contains("made by him"));
    }

    @Test
    public void aDocumentLinkShowsTheDocumentWithItsTitleInTheToolbar() throws Exception {
        ReaderActivity activity = startWithCardsAndFeeds();
        tap(activity, "I-13");
        // The toolbar shows its number prefix and then the document's title, not the link's title
        // "Document".
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("8:Text on image renderer|"));
    }

    @Test
    public void theVerseOfTheDaysShareButtonOffersTheImageAndTheVideo() throws Exception {
        ReaderActivity activity = startWithCardsAndFeeds();
        // The verse of the day section is written into the page, with id I-14.
        assertTrue(html(shown(activity)).contains("id=\"I-14\""));
        tap(activity, "S-100-100");
        // The share menu is read as the application's most recent popup window.
        android.widget.PopupWindow menu = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertNotNull(menu);
        // Collecting every TextView in the popup must find exactly two rows.
        assertEquals(2, find(menu.getContentView(), android.widget.TextView.class, new java.util.ArrayList<>()).size());
    }

    @Test
    public void theContentsListTheSampleAndEachLinkOpensItsTarget() throws Exception {
        ReaderActivity activity = Launch.start(false); // a first run shows the contents
        Launch.drawer(activity, 100);
        String page = html(shown(activity));
        // Romans 2, Songs and pictures and Website are titles of the sample's first-screen items.
        assertTrue(page.contains("Romans 2") && page.contains("Songs and pictures") && page.contains("Website"));

        tap(activity, "I-0");
        // I-0 opens book ROM at page 2, so the reader's current chapter and page both move.
        assertEquals("ROM", activity.getLibrary().getCurrentChapter().getId());
        assertEquals(2, activity.getLibrary().getCurrentPage().getNumber());
        Launch.drawer(activity, 402); // About, then back: the contents with their type and title
        Launch.back(activity);
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("51:Contents|"));
        // i = 0 taps I-2 and expects AboutFragment, and i = 2 taps I-4 and expects
        // SettingsFragment. The contents are reopened each time because a tap replaces the shown
        // fragment.
        Class[] targets = {AboutFragment.class, PlansFragment.class, SettingsFragment.class};
        for (int i = 0; i < targets.length; i++) {
            Launch.drawer(activity, 100);
            tap(activity, "I-" + (i + 2));
            assertEquals(targets[i], shown(activity).getClass());
        }
        // A second start, on a run that is no longer the first, is used for the rest of the test.
        activity = Launch.start();
        Launch.drawer(activity, 100);
        tap(activity, "I-5");
        // I-5 starts an activity whose data is the website address instead of changing the shown
        // screen.
        Intent website = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://example.org/", website.getDataString());

        tap(activity, "I-1");
        // I-1 opens the More screen, whose page has a Picture item.
        assertTrue(html(shown(activity)).contains("Picture"));
        // the screen is in the history: one bottom bar, the title when the page is loaded, up to the first screen
        WebView more = find(shown(activity).getView(), WebView.class);
        // Firing onPageFinished by hand is what lets the toolbar take the loaded page's title.
        shadowOf(more).getWebViewClient().onPageFinished(more, "");
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("51:More|"));
        // Exactly one bottom navigation bar: opening a second screen must not add another bar.
        assertEquals(1, find(shown(activity).getView(), com.google.android.material.bottomnavigation.BottomNavigationView.class, new java.util.ArrayList<>()).size());
        activity.onHomePressed(); // the up arrow: the first screen again
        Launch.idle();
        // After the up arrow, the first screen's page must be shown again.
        assertTrue(html(shown(activity)).contains("Romans 2"));
        tap(activity, "I-1");
        Launch.back(activity); // back too, on this later run: the first screen with its title and bottom bar
        more = find(shown(activity).getView(), WebView.class);
        shadowOf(more).getWebViewClient().onPageFinished(more, "");
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("51:Contents|") && html(shown(activity)).contains("Romans 2"));
        assertEquals(1, find(shown(activity).getView(), com.google.android.material.bottomnavigation.BottomNavigationView.class, new java.util.ArrayList<>()).size());
        Launch.back(activity); // and the reader at the place it showed before the contents
        // The back stack ends at the reader, at Romans 2 where the I-0 tap left it.
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("50:Romans|2|"));
        activity.goToReference(new app.publication.Reference("C01", "JHN", 1)); // another book, then the chat over the contents
        Launch.drawer(activity, 100);
        Launch.drawer(activity, 314);
        Launch.back(activity);
        // One back from the chat, opened over the contents, must show the reader at John 1.
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("50:John|1|"));
        Launch.drawer(activity, 100);
        tap(activity, "I-1");
        // confirmed reset and clear (dialogs 205, 206) draw the screen again, the clear from its top
        activity.onSaveScroll("2", 120);
        activity.onDialogConfirmed(205);
        // Dialog 205 redraws the More screen, which still shows its Picture item.
        assertTrue(html(shown(activity)).contains("Picture"));
        activity.onDialogConfirmed(206);
        // The 120 saved for screen "2" must read 0 once dialog 206 has been confirmed.
        assertEquals(0, activity.getSavedScroll("2"));
        tap(activity, "I-0");
        // I-0 on the More screen opens the song book as tabs.
        assertTrue(shown(activity) instanceof BookTabsFragment);
    }

    @Test
    public void aboutShowsTheAppsTextAndAPictureLinkOpensTheViewer() throws Exception {
        ReaderActivity activity = Launch.start();
        Launch.drawer(activity, 402);
        // Entry 402 shows the about page, with the app's own text.
        assertTrue(html(shown(activity)).contains("A sample app"));

        Launch.drawer(activity, 100);
        // The first I-1 opens More, and the second taps More's picture item.
        tap(activity, "I-1");
        tap(activity, "I-1");
        Intent picture = shadowOf(activity).getNextStartedActivity();
        assertEquals("illustrations/picture.png", picture.getStringExtra("image-filename"));
        // setup() takes the viewer through create, start and resume with the intent, so it loads
        // the file named in the intent's extra.
        ImageActivity viewer = Robolectric.buildActivity(ImageActivity.class, picture).setup().get();
        // A non-null drawable means the image was actually loaded into the touch view.
        assertNotNull(find(viewer.getWindow().getDecorView(), TouchImageView.class).getDrawable());
    }

    @Test
    public void drawerItemsOfTheDefinitionShowInTheDrawerAndOpenTheirTargets() throws Exception {
        // The transform adds a drawer menu, with one document entry and one image entry, just
        // before the definition closes.
        ReaderActivity activity = Launch.start(xml -> xml.replace("</app-definition>", "<menu-items type=\"drawer\">"
                + "<menu-item type=\"document\" lang=\"en\" title=\"Renderer\" data=\"text-on-image-renderer.html\"/>"
                + "<menu-item type=\"image\" lang=\"en\" title=\"Picture\" data=\"picture.png\"/></menu-items></app-definition>"));
        // Definition menu items get ids from 1000 upward, in the order they are written, so the
        // second one is 1001.
        assertEquals("Renderer", activity.getNavigationView().getMenu().findItem(1000).getTitle().toString());
        assertEquals("Picture", activity.getNavigationView().getMenu().findItem(1001).getTitle().toString());
        Launch.drawer(activity, 1000);
        // Opening the document entry sets the activity's document title from the file, not from
        // the entry's title "Renderer".
        assertEquals("Text on image renderer", activity.getDocumentTitle());
        Launch.drawer(activity, 1001);
        // The image entry starts the viewer with the same "illustrations/" prefix that contents
        // links use.
        assertEquals("illustrations/picture.png", shadowOf(activity).getNextStartedActivity().getStringExtra("image-filename"));
    }

    @Test
    public void textSizeLineHeightAndThemeRenderTheChapterAgainAndAreKept() throws Exception {
        ReaderActivity activity = Launch.start();
        Launch.drawer(activity, 401);
        // Entry 401 opens the text appearance panel; the calls below stand in for moving its
        // sliders and tapping its rows.
        assertTrue(activity.getPanelManager().isShowing());
        // what the panel's sliders and theme rows call
        activity.onTextSizeChanged(30);
        activity.onLineHeightChanged(180);
        activity.selectColorTheme("Dark");
        // A single idle must be enough for all three changes to reach the chapter page.
        Launch.idle();
        String page = chapterPage(activity);
        // A text size of 30 becomes "font-size: 30px", and a line height of 180 becomes
        // "line-height: 180%".
        assertTrue(page.contains("font-size: 30px") && page.contains("line-height: 180%"));
        // The cast assumes the Dark theme sets a plain colour background on the window; any other
        // drawable fails the test here.
        int background = ((android.graphics.drawable.ColorDrawable) activity.getWindow().getDecorView().getBackground()).getColor();
        assertEquals(android.graphics.Color.BLACK, background);

        ReaderActivity again = Launch.restart();
        // The theme, size and line height are all read back from the restarted activity.
        assertEquals("Dark", again.getConfig().getColorTheme());
        assertTrue(chapterPage(again).contains("font-size: 30px") && chapterPage(again).contains("line-height: 180%"));
        again.onLineHeightChanged(again.getConfig().getDefaultLineHeight()); // back to the default, kept too
        // Once the default is set again, a restart must not bring back the 180% line height.
        assertFalse(chapterPage(Launch.restart()).contains("line-height: 180%"));
    }

    /** Taps the row of the text appearance panel that shows the text. */
    private static void panelRow(String text) {
        // The panel is a popup, so it is found as the application's latest popup window, not
        // inside the activity's views.
        View panel = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        java.util.ArrayList<View> rows = new java.util.ArrayList<>();
        // With FIND_VIEWS_WITH_TEXT, the search is case-insensitive and matches text that contains
        // the given string, so any row containing it is collected.
        panel.findViewsWithText(rows, text, View.FIND_VIEWS_WITH_TEXT);
        // The first match is clicked. If nothing matches, get(0) throws and the test fails.
        rows.get(0).performClick();
        Launch.idle();
    }

    /** The background colour of the chapter page on show. */
    private static int pageBackground(ReaderActivity activity) {
        // Uses the same filter as chapterPage but returns the first match instead of the last.
        for (Fragment page : shown(activity).getChildFragmentManager().getFragments()) {
            if (page instanceof BookPageFragment && page.isResumed() && page.getUserVisibleHint()) {
                return shadowOf(find(page.getView(), WebView.class)).getBackgroundColor();
            }
        }
        // Zero is a transparent colour, so it can never equal the black or grey the tests expect.
        return 0;
    }

    @Test
    public void aDarkColourThemeShowsTheChapterPageInItsColoursAtOnceAndAfterARestart() throws Exception {
        ReaderActivity activity = Launch.start();
        Launch.drawer(activity, 401);
        panelRow("Dark");
        // The new theme must reach the page's CSS at once, without leaving the chapter or
        // restarting.
        assertTrue(chapterPage(activity).contains(" color: #e0e0e0;")); // the theme's TextColor and BackgroundColor, at once
        assertEquals(android.graphics.Color.BLACK, pageBackground(activity));
        activity = Launch.restart();
        // After a restart, the saved theme must colour both the text and the web view's
        // background.
        assertTrue(chapterPage(activity).contains(" color: #e0e0e0;") && pageBackground(activity) == android.graphics.Color.BLACK);
        Launch.drawer(activity, 401);
        panelRow("Normal");
        // Picking Normal again brings back its text colour and a #F2F2F2 page background.
        assertTrue(chapterPage(activity).contains(" color: #2A2A2A;") && pageBackground(activity) == android.graphics.Color.parseColor("#F2F2F2"));
    }

    @Test
    public void aFontPickedInTextAppearanceRendersTheChapterWithItAndIsKept() throws Exception {
        ReaderActivity activity = Launch.start();
        Launch.drawer(activity, 401);
        panelRow("Sample Serif");
        // The picked font name is written into the page's CSS as font-family.
        assertTrue(chapterPage(activity).contains("font-family: Sample Serif"));
        // A fresh start, not only a restart, still renders the chapter in the picked font.
        assertTrue(chapterPage(Launch.start()).contains("font-family: Sample Serif"));
    }

    @Test
    public void theResourcesRowListsTheSampleResourcesAndKeepsWhatIsChecked() throws Exception {
        ReaderActivity activity = Launch.start();
        Launch.drawer(activity, 401);
        panelRow("Resources");
        // The Resources row replaces the shown screen with a page that lists the resources.
        String page = html(shown(activity));
        // In the sample, no resource is checked at first.
        assertTrue(page.contains("Study notes") && !page.contains("checked/>"));
        // R-0 toggles the first resource, and the tap alone must store the choice.
        tap(activity, "R-0");
        activity = Launch.start();
        Launch.drawer(activity, 401);
        panelRow("Resources");
        // After a new start, the first resource is shown checked.
        assertTrue(html(shown(activity)).contains("checked/> Study notes"));
    }

    @Test
    public void aSettingPickedFromTheSettingsScreenIsPutInForceAndKept() throws Exception {
        ReaderActivity activity = Launch.start();
        Launch.drawer(activity, 400);
        String settings = html(shown(activity));
        assertTrue(settings.contains("Verse layout"));
        // the navigation, security and advanced groups the sample turns on
        assertTrue(settings.contains("Swipe from one book to the next") && settings.contains("Prevent screenshots")
                && settings.contains("Zoom the text with two fingers"));
        tap(activity, "S-1");
        // An entry with choices opens a fragment tagged "Choice".
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("Choice");
        // The list may sit in the fragment's own view or, for a dialog fragment, in its dialog's
        // window, so both places are tried.
        WebView list = find(picker.getView() != null ? picker.getView() : ((androidx.fragment.app.DialogFragment) picker).getDialog().getWindow().getDecorView(), WebView.class);
        assertTrue(shadowOf(list).getLastLoadDataWithBaseURL().data.contains("One verse per line"));
        // Choices are addressed as L- plus their position, so L-1 is the second choice.
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "L-1");
        Launch.idle();
        // The stored value is the choice's key, "one-per-line", not its label.
        assertEquals("one-per-line", activity.getConfig().getFeatures().getString("verse-layout"));
        String page = html(shown(activity));
        assertTrue(page.contains("One verse per line"));
        // a checkbox item switches at a tap
        String link = page.substring(page.lastIndexOf("S-", page.indexOf("Keep the screen on")));
        // The id is taken as the nearest "S-" before the label, cut at the next quote. For
        // example, markup reading "S-9">Keep the screen on gives "S-9".
        tap(activity, link.substring(0, link.indexOf('"')));
        assertTrue(activity.getConfig().getFeatures().getBoolean("keep-screen-on"));
        assertTrue(keepsScreenOn(activity)); // at once
        tap(activity, "S-0"); // verse numbers off (read as "show-verse-numbers")
        tap(activity, "S-7"); // Audio download: automatically, as the downloader reads it
        // Rotating re-creates the activity while the choice dialog is still open.
        activity = Launch.rotate(); // the choice left open over a rotation: picked, in force, closed
        pick(activity, "L-1");
        assertEquals(app.model2.UpdatePolicy.AUTOMATIC, activity.getConfig().getAudioDownloadMode());
        // After the pick, the Choice fragment is gone and the settings page shows the new label.
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Choice") == null && html(shown(activity)).contains("Download automatically"));

        // the chapter shows one verse a line when the settings close, and after a restart
        activity.getOnBackPressedDispatcher().onBackPressed();
        // Idling lets the back press leave settings before the chapter is read.
        Launch.idle();
        // One verse per line writes verse-block markup into the chapter.
        assertTrue(chapterPage(activity).contains("verse-block"));
        activity = Launch.restart();
        // After a restart the layout is kept, and the usual class="v" markup no longer appears.
        assertTrue(chapterPage(activity).contains("verse-block") && !chapterPage(activity).contains("class=\"v\""));
        assertTrue(keepsScreenOn(activity) && activity.getConfig().getAudioDownloadMode() == app.model2.UpdatePolicy.AUTOMATIC);
        Launch.drawer(activity, 400); // and switched off again
        // This reuses the id worked out on the first run, so the entry's id has to stay the same
        // across restarts.
        tap(activity, link.substring(0, link.indexOf('"')));
        assertTrue(!keepsScreenOn(activity));
    }

    @Test
    public void redLettersAndGlossaryWordsUntickedShowTheChapterPlainAlsoAfterARestart() throws Exception {
        ReaderActivity activity = Launch.start();
        activity.onChapterRangeSelected(2, 0); // John 2: words of Jesus with a glossary word
        Launch.idle();
        // John 2 carries both markers: span.wj for words of Jesus and class="w" for glossary
        // words.
        assertTrue(chapterPage(activity).contains("span.wj") && chapterPage(activity).contains("class=\"w\""));
        Launch.drawer(activity, 400);
        tap(activity, "S-2"); // Red letters
        tap(activity, "S-3"); // Glossary words
        // Backing out of settings redraws the chapter with both options off.
        Launch.back(activity);
        assertTrue(!chapterPage(activity).contains("span.wj") && !chapterPage(activity).contains("class=\"w\""));
        activity = Launch.restart();
        // Both options stay off in the restarted activity.
        assertTrue(!chapterPage(activity).contains("span.wj") && !chapterPage(activity).contains("class=\"w\""));
        Launch.drawer(activity, 400); // ticked again
        tap(activity, "S-2");
        tap(activity, "S-3");
        Launch.back(activity);
        // Ticking both again brings back both markers.
        assertTrue(chapterPage(activity).contains("span.wj") && chapterPage(activity).contains("class=\"w\""));
    }

    @Test
    public void anInterfaceLanguagePickedInSettingsIsInForceAtOnceAndAfterARestart() throws Exception {
        ReaderActivity activity = Launch.start();
        Launch.drawer(activity, 400);
        tap(activity, "S-11"); // Interface language
        Fragment picker = activity.getSupportFragmentManager().findFragmentByTag("Choice");
        // Unlike the settings test above, this assumes the picker is a dialog fragment with a
        // window.
        WebView list = find(((androidx.fragment.app.DialogFragment) picker).getDialog().getWindow().getDecorView(), WebView.class);
        String languages = shadowOf(list).getLastLoadDataWithBaseURL().data;
        // The list offers English and a French language taken from the definition.
        assertTrue(languages, languages.contains(">English<") && languages.contains(">French<")); // the definition's Language_fr
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, "L-1");
        Launch.idle();
        // L-1 is French, and the toolbar title changes without a restart.
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("3:Paramètres|")); // at once
        // The drawer's settings entry is renamed at once as well.
        assertEquals("Paramètres", activity.getNavigationView().getMenu().findItem(400).getTitle().toString());
        Launch.drawer(activity, 100); // the contents' items in French too (the definition's title lang="fr")
        // Contents titles use the definition's French titles.
        assertTrue(html(shown(activity)).contains("Romains 2"));

        activity = Launch.restart();
        // After a restart, the drawer's contents entry has its French name.
        assertEquals("Sommaire", activity.getNavigationView().getMenu().findItem(100).getTitle().toString());
        Launch.drawer(activity, 100); // the contents' items and the chat screen's page too
        // Only the French title is present, with no English copy left over.
        assertTrue(html(shown(activity)).contains("Romains 2") && !html(shown(activity)).contains("Romans 2"));
        com.google.android.material.navigation.NavigationBarView bar = find(activity.getWindow().getDecorView(), com.google.android.material.navigation.NavigationBarView.class);
        // The third item of the bottom bar, at index 2, opens the chat.
        bar.setSelectedItemId(bar.getMenu().getItem(2).getItemId()); // Chat
        Launch.idle();
        String chat = html(activity.getSupportFragmentManager().findFragmentByTag("Fragment-Chat"));
        assertTrue(chat, chat.contains("Les réponses peuvent contenir des erreurs.") && chat.contains("placeholder=\"Ask a question\"")); // untranslated: its text
    }

    /** Picks the choice ("L-n") of the list that a settings entry opened. */
    private static void pick(ReaderActivity activity, String choice) {
        // Assumes the Choice fragment is a dialog fragment with a live dialog; otherwise the cast
        // or the dereference fails.
        WebView list = find(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Choice")).getDialog().getWindow().getDecorView(), WebView.class);
        shadowOf(list).getWebViewClient().shouldOverrideUrlLoading(list, choice);
        Launch.idle();
    }

    @Test
    public void aLayoutDirectionPickedInSettingsIsInForceAtOnceAndAfterARestart() throws Exception {
        // The layout direction entry only exists when this feature is turned on.
        ReaderActivity activity = AccessJobsTest.start(AccessJobsTest.features("main", "settings-app-layout-direction", "true"));
        // Going to right-to-left and then back to left-to-right checks that both directions are
        // applied and saved.
        for (int choice : new int[] {1, 0}) { // right to left, then left to right again
            int direction = choice == 1 ? View.LAYOUT_DIRECTION_RTL : View.LAYOUT_DIRECTION_LTR;
            // Launch.setting opens the settings entry found by its label.
            Launch.setting(activity, "Layout direction");
            pick(activity, "L-" + choice);
            assertEquals(direction, activity.getWindow().getDecorView().getLayoutDirection());
            // The restarted window must keep the direction that was just picked.
            activity = Launch.restart();
            assertEquals(direction, activity.getWindow().getDecorView().getLayoutDirection());
        }
    }

    @Test
    public void picturesHiddenInSettingsLeaveTheChapterAtOnceAndAfterARestartUntilShownAgain() throws Exception {
        ReaderActivity activity = Launch.start();
        // Moving to Romans 2 makes the chapter hold pictures that the setting can hide.
        activity.goToReference(new app.publication.Reference("C01", "ROM", 2)); // Romans 2 has two pictures
        Launch.idle();
        assertTrue(chapterPage(activity).contains("<img src=\"illustrations/picture.png\""));
        for (int choice : new int[] {1, 0}) { // hidden, then shown again
            // The picture setting is changed from the reader that is currently shown.
            Launch.setting(activity, "Pictures in the text");
            pick(activity, "L-" + choice);
            Launch.back(activity);
            // L-1 hides the pictures, so for choice 1 the img tag must be absent, and for choice 0
            // it must be present.
            assertEquals(choice == 0, chapterPage(activity).contains("<img src=\"illustrations/picture.png\""));
            activity = Launch.restart();
            assertEquals(choice == 0, chapterPage(activity).contains("<img src=\"illustrations/picture.png\""));
        }
    }

    /** The time dialog that a time entry opened. */
    private static TimePickerDialog timeDialog(ReaderActivity activity) {
        // Casts the dialog of the fragment tagged "Time"; this fails if another dialog type is
        // shown there.
        return (TimePickerDialog) ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Time")).getDialog();
    }

    @Test
    public void aTimePickedForATimeEntryShowsOnItsRowAndIsKept() throws Exception {
        // Both time entries only appear when their features are turned on.
        ReaderActivity activity = AccessJobsTest.start(AccessJobsTest.features("main",
                "settings-verse-of-the-day-time", "true", "settings-daily-reminder-time", "true"));
        Launch.setting(activity, "Daily reminder time");
        // Cancelling must leave the saved time unchanged.
        timeDialog(activity).cancel(); // closed without a pick: the row as it was
        Launch.idle();
        // Both rows still show their starting times, 07:30 and 12:00.
        assertTrue(html(shown(activity)).contains(">07:30<") && html(shown(activity)).contains(">12:00<"));
        Launch.setting(activity, "Daily reminder time");
        // A time of 21 and 5 is shown as "21:05", with the minutes padded to two digits.
        timeDialog(activity).updateTime(21, 5);
        // Only the positive button stores the time.
        timeDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        Launch.setting(activity, "Verse of the day time");
        activity = Launch.rotate(); // the dialog left open over a rotation still sets the time
        // A time of 6 and 45 is shown as "06:45", so the hour is padded too.
        timeDialog(activity).updateTime(6, 45);
        timeDialog(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Launch.idle();
        assertTrue(html(shown(activity)).contains(">21:05<") && html(shown(activity)).contains(">06:45<"));
        activity = Launch.restart();
        // Entry 400 reopens settings so the restored times can be read.
        Launch.drawer(activity, 400);
        assertTrue(html(shown(activity)).contains(">21:05<") && html(shown(activity)).contains(">06:45<"));
    }

    private static boolean keepsScreenOn(ReaderActivity activity) {
        // Tests the keep-screen-on bit in the window's current flags.
        return (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void theSongBookOpensAsTwoTabsAndASongOpensItsPage() throws Exception {
        ReaderActivity activity = Launch.start();
        // indexOf gives the song book's position among the collection's books, and that position
        // is what onBookSelected takes.
        java.util.List books = activity.getLibrary().getCurrentCollection().getBooks();
        activity.onBookSelected(books.indexOf(activity.getLibrary().getCurrentCollection().getBook("S01")));
        Launch.idle();
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("53:Songs|"));
        activity = Launch.rotate(); // the list stays, with its type
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("53:Songs|"));
        BookTabsFragment tabs = (BookTabsFragment) shown(activity);
        TabLayout tabLayout = find(tabs.getView(), TabLayout.class);
        // The song book opens with two tabs.
        assertEquals(2, tabLayout.getTabCount());
        // This is the first ListView found under the tabs.
        ListView songs = find(tabs.getView(), ListView.class);
        assertTrue(songs.getCount() > 0);
        // Clicking position 0 opens the first song.
        songs.performItemClick(songs, 0, 0);
        Launch.idle();
        // The song belongs to book S01, which becomes the current chapter.
        assertEquals("S01", activity.getLibrary().getCurrentChapter().getId());
        assertTrue(shown(activity) instanceof app.reader.AudioPlayerFragment);
        Launch.back(activity); // the song list, then the first reader (made again after the rotation) with its own chapter, also after another
        Launch.back(activity);
        activity = Launch.rotate();
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("50:John|1|"));
        // The current page must be one of the current chapter's pages, so the chapter and page
        // stay in step after going back and rotating.
        assertTrue(activity.getLibrary().getCurrentChapter().getPages().contains(activity.getLibrary().getCurrentPage()));
    }

    @Test
    public void theSongsByTitleStayListedAfterTheLayoutChanges() throws Exception {
        ReaderActivity activity = Launch.start();
        assertTrue(songsByTitle(activity) > 0);
        Launch.drawer(activity, 102); // the layout screen: two panes, Done
        // The layout screen is the fragment tagged "Layout", with its modes held in a pager.
        ViewPager modes = activity.getSupportFragmentManager().findFragmentByTag("Layout").getView().findViewById(R.id.layout_pager);
        // Page 1 of the pager is two panes.
        modes.setCurrentItem(1);
        Launch.idle();
        // A fake menu item with the done id stands in for the toolbar's Done button.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done));
        Launch.settle(200);
        assertTrue(songsByTitle(activity) > 0);
    }

    /** Opens the song book and gives the number of songs its by-title tab lists. */
    private static int songsByTitle(ReaderActivity activity) {
        // The helper opens the song book itself, so it can be called again after the layout
        // change.
        java.util.List books = activity.getLibrary().getCurrentCollection().getBooks();
        activity.onBookSelected(books.indexOf(activity.getLibrary().getCurrentCollection().getBook("S01")));
        Launch.idle();
        java.util.List<ListView> lists = find(shown(activity).getView(), ListView.class, new java.util.ArrayList<>());
        // The second ListView found is taken to be the by-title tab. This needs both tabs' lists
        // to have been created.
        return lists.get(1).getCount(); // the second tab
    }

    @Test
    public void backFromTheChatOverTheSongBookShowsItThenWhatWasReadBefore() throws Exception {
        ReaderActivity activity = Launch.start();
        // The toolbar text is saved so the very end can be compared with it exactly.
        String chapter = Launch.toolbar(activity);
        Launch.drawer(activity, 100);
        tap(activity, "I-1"); // More, then the song book
        tap(activity, "I-0");
        // Entry 314 opens the chat on top of the song book.
        Launch.drawer(activity, 314);
        Launch.back(activity);
        // One back must return to the song book, with its toolbar and tabs fragment.
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("53:Songs|") && shown(activity) instanceof BookTabsFragment);
        Launch.back(activity); // More, the contents, the chapter
        Launch.back(activity);
        Launch.back(activity);
        // Three more backs must give exactly the starting toolbar text.
        assertEquals(chapter, Launch.toolbar(activity));
    }
}
