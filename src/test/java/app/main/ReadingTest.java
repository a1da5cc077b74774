/*
 * Tests the main reading paths from the app's start under Robolectric: turning chapters in the
 * book viewer's pager, following glossary, note, cross-reference, picture and history links,
 * picking layouts, the title's selector and a deep link. Helpers reach the ViewPager of the
 * BookViewer fragment, read the HTML its web views last loaded, and follow links through each
 * page's WebViewClient, just as a tap would. The two-pane test installs a web view shadow with no
 * zoom and feeds verse positions through the page's JavaScript bridge, so the sync between panes
 * can be checked in pixels. Place, layout mode and history must survive rotations and cold
 * restarts via Launch.
 */
package app.main;

import static app.main.Launch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.adapters.BookPagerAdapter;
import app.booklist.DataSource;
import app.landatro.LayoutPagerAdapter;
import app.publication.ScriptureReader;
import app.reader.AudioPlayerFragment;

/**
 * The reading jobs, from the app's start: the book viewer's pages, going to a reference, the
 * layouts, the history, full screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadingTest {

    private static ViewPager pager(ReaderActivity activity) {
        // The viewer fragment is found by its tag and its first ViewPager is returned.
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        return find(viewer.getView(), ViewPager.class);
    }

    /** The HTML of the page the viewer shows. */
    private static String shownPage(ReaderActivity activity) {
        // Unlike viewerText, this expects the current page to have loaded HTML and throws if it
        // has not.
        WebView page = find(((BookPagerAdapter) pager(activity).getAdapter()).getCurrentPage().getView(), WebView.class);
        return shadowOf(page).getLastLoadDataWithBaseURL().data;
    }

    /** Follows a link of a page as a tap on it does. */
    private static void tap(WebView page, String link) {
        // The link is resolved against the asset base path, as a relative link in the page would
        // be.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "file:///android_asset/" + link);
        Launch.idle();
    }

    /** The HTML of every page view the viewer holds now. */
    private static String viewerText(View view) {
        // A web view that has loaded HTML gives just that HTML, and its children are not visited;
        // web views with nothing loaded add nothing.
        if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
            return shadowOf((WebView) view).getLastLoadDataWithBaseURL().data;
        }
        // The text of the children is joined in tree order, so a test can check that texts from
        // several panes all appear.
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(viewerText(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static android.widget.TextView button(View view, String text) {
        // A view matches only when its text equals the label exactly and it has either a String
        // tag or a click listener, so plain labels with the same text are passed over.
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())
                && (view.getTag() instanceof String || view.hasOnClickListeners())) {
            return (android.widget.TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Depth first; the first match is returned, or null when none is found.
                android.widget.TextView found = button(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String place(ReaderActivity activity) {
        ScriptureReader library = activity.getLibrary();
        // Gives the place as chapter id and page number, for example "JHN 2".
        return library.getCurrentChapter().getId() + " " + library.getCurrentPage().getNumber();
    }

    @Test
    public void readsChaptersAndFollowsNotesAndCrossReferences() throws Exception {
        ReaderActivity activity = Launch.start();
        assertTrue(shownPage(activity).contains("In the beginning was the Word"));

        ViewPager pager = pager(activity);
        // Turns the pager to the next chapter, as a swipe would.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Launch.idle();
        assertEquals("JHN 2", place(activity));
        assertTrue(shownPage(activity).contains("<a href=\"G-0-0\">hour</a>")); // a glossary word opens its entry
        tap(find(((BookPagerAdapter) pager.getAdapter()).getCurrentPage().getView(), WebView.class), "G-0-0");
        // The glossary entry opens in the fragment tagged "popup".
        String entry = shadowOf(find(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("popup")).getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        assertTrue(entry, entry.contains("hour") && entry.contains("The time set for something to happen."));
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Launch.idle();
        assertEquals("ROM 1", place(activity));
        assertTrue(shownPage(activity).contains("Paul, a servant of Jesus Christ"));

        WebView page = find(((BookPagerAdapter) pager.getAdapter()).getCurrentPage().getView(), WebView.class);
        tap(page, "F-0");
        DialogFragment popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("popup");
        WebView popupPage = find(popup.getView(), WebView.class);
        String note = shadowOf(popupPage).getLastLoadDataWithBaseURL().data;
        // The note must show its verse and text with no raw footnote marker left in it.
        assertTrue(note, note.contains("1:3") && note.contains("Or, “seed”.") && !note.contains("\\f"));

        tap(page, "X-1");
        // The cross-reference popup is made again after the rotation, so it is looked up afresh.
        activity = Launch.rotate(); // the popup made again keeps its links
        popup = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("popup");
        popupPage = find(popup.getView(), WebView.class);
        assertTrue(shadowOf(popupPage).getLastLoadDataWithBaseURL().data.contains(">Jn 1:1</a>"));
        tap(popupPage, "R-0");
        assertEquals("JHN 1", place(activity));
        assertTrue(shownPage(activity).contains("In the beginning was the Word"));
        // The pager is looked up again because the rotation made a new view.
        pager = pager(activity); // swiped on from the verse: the chapter as a whole (history below)
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Launch.idle();
        // the last page to swipe to is the last song: a quiz opens on its own, not in the pager
        pager = pager(activity);
        // Moves to the pager's last item; the place is then the song S01 at page 2.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        Launch.idle();
        assertEquals("S01 2", place(activity));
        Launch.drawer(activity, 103);
        String history = shadowOf(find(activity.getSupportFragmentManager().findFragmentByTag("History").getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
        // The history holds John 2 as a whole chapter, with no verse after it.
        assertTrue(history, history.contains(">John 2</a>") && !history.contains("John 2:"));
    }

    @Test
    public void aBookWithATabOfAnUnlistedTypeStillOpens() throws Exception {
        // Adds a book tab of type "notes" inside John's entry in the app's XML; the book must
        // still open.
        ReaderActivity activity = Launch.start(xml -> xml.replaceFirst("<filename>JHN.usfm</filename>",
                "<filename>JHN.usfm</filename><book-tab type=\"notes\"><filename>JHN.usfm</filename></book-tab>"));
        assertTrue(shownPage(activity).contains("In the beginning was the Word"));
    }

    @Test
    public void eachEndnoteOpensItsOwnTextAndTheFootnoteItsOwn() throws Exception {
        ReaderActivity activity = Launch.start();
        WebView page = find(((BookPagerAdapter) pager(activity).getAdapter()).getCurrentPage().getView(), WebView.class);
        // Pairs of link and expected popup text, read two at a time.
        String[] notes = {"E-0", "Or, “at the start”.", "E-1", "Or, “came into being”.", "F-0", "The Greek word is “Logos”."};
        for (int i = 0; i < notes.length; i += 2) {
            tap(page, notes[i]);
            String note = shadowOf(find(((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("popup")).getView(), WebView.class)).getLastLoadDataWithBaseURL().data;
            assertTrue(note, note.contains(notes[i + 1]));
        }
    }

    @Test
    public void aPictureInTheTextShowsAndATapOpensTheViewer() throws Exception {
        ReaderActivity activity = Launch.start();
        ViewPager pager = pager(activity);
        pager.setCurrentItem(pager.getCurrentItem() + 3);
        Launch.idle();
        assertEquals("ROM 2", place(activity));
        // Romans 2 has a picture at the start of a line and one inside a verse
        String html = shownPage(activity);
        // With a limit of -1 the split keeps trailing pieces, so a length of 3 means exactly two
        // picture tags; no raw "picture.png|" may be left in the HTML.
        assertTrue(html, html.split("<img src=\"illustrations/picture.png\"", -1).length == 3 && !html.contains("picture.png|"));
        tap(find(((BookPagerAdapter) pager.getAdapter()).getCurrentPage().getView(), WebView.class), "I-0");
        // The tap starts the image viewer with the picture's file name as an extra.
        assertEquals("illustrations/picture.png", shadowOf(activity).getNextStartedActivity().getStringExtra("image-filename"));
    }

    @Test
    public void historyListsChaptersNewestFirstAndFullScreenKeepsThePlace() throws Exception {
        ReaderActivity activity = Launch.start();
        ViewPager pager = pager(activity);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Launch.idle();
        // In full screen the action bar hides but the place stays the same.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_full_screen));
        Launch.idle();
        assertTrue(!activity.getSupportActionBar().isShowing());
        assertEquals("JHN 2", place(activity));

        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Launch.idle();

        Launch.drawer(activity, 103);
        WebView list = find(activity.getSupportFragmentManager().findFragmentByTag("History").getView(), WebView.class);
        String html = shadowOf(list).getLastLoadDataWithBaseURL().data;
        // Romans 1, read last, must come before John 2, and no raw bar separators may be left.
        assertTrue(html, html.indexOf("Romans 1") >= 0 && html.indexOf("Romans 1") < html.indexOf("John 2") && !html.contains("|"));
        tap(list, "H-0");
        assertEquals("JHN 2", place(activity));

        Launch.drawer(activity, 100);
        tap(find(activity.getSupportFragmentManager().findFragmentByTag("Contents").getView(), WebView.class), "I-0"); // Romans 2
        Launch.drawer(activity, 103);
        list = find(activity.getSupportFragmentManager().findFragmentByTag("History").getView(), WebView.class);
        // A chapter opened from its start is listed without a verse.
        assertTrue(shadowOf(list).getLastLoadDataWithBaseURL().data.contains(">Romans 2</a>")); // opened at its start: no ":0"
        android.view.MenuItem clear = ((androidx.appcompat.widget.Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_clear_history);
        assertTrue(clear != null && clear.isVisible());
        // Clearing the history leaves the list with no items.
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_clear_history));
        list = find(activity.getSupportFragmentManager().findFragmentByTag("History").getView(), WebView.class);
        assertTrue(!shadowOf(list).getLastLoadDataWithBaseURL().data.contains("history-item"));
    }

    @Test
    public void rotationKeepsTheReadersPlace() throws Exception {
        ReaderActivity activity = Launch.start();
        ViewPager pager = pager(activity);
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        Launch.idle();
        android.content.res.Configuration landscape = new android.content.res.Configuration(activity.getResources().getConfiguration());
        landscape.orientation = android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        // Rotating to landscape makes a new activity, which must open at the same chapter.
        Launch.controller.configurationChange(landscape);
        Launch.idle();
        ReaderActivity rotated = Launch.controller.get();
        assertTrue(rotated != activity);
        assertEquals("JHN 2", place(rotated));
        // The viewer's pages are allowed time to load before their text is checked.
        Launch.settle(200);
        assertTrue(viewerText(rotated.getSupportFragmentManager().findFragmentByTag("BookViewer").getView()).contains("a wedding in Cana"));

        // a screen over the viewer keeps its title over a rotation; back shows the chapter again
        Launch.drawer(rotated, 103);
        rotated = Launch.rotate();
        // The History screen keeps its type, 70, and its title across the rotation; back returns
        // to the viewer, type 50, at John 2.
        assertTrue(Launch.toolbar(rotated), Launch.toolbar(rotated).startsWith("70:History|"));
        Launch.back(rotated);
        assertTrue(Launch.toolbar(rotated), Launch.toolbar(rotated).startsWith("50:John|2|"));
    }

    /** Opens the layout screen from the drawer, picks the mode and taps Done. */
    private static void chooseLayout(ReaderActivity activity, DataSource mode) throws InterruptedException {
        Launch.drawer(activity, 102);
        ViewPager modes = activity.getSupportFragmentManager().findFragmentByTag("Layout").getView()
                .findViewById(R.id.layout_pager);
        // Every page of the mode pager is checked, and the last page whose mode matches is shown.
        for (int i = 0; i < modes.getAdapter().getCount(); i++) {
            if (((LayoutPagerAdapter) modes.getAdapter()).modeAt(i) == mode) {
                modes.setCurrentItem(i);
            }
        }
        Launch.idle();
        String panes = viewerText(activity.getSupportFragmentManager().findFragmentByTag("Layout").getView());
        // The layout screen must show King James Version as the second pane's link.
        assertTrue(panes, panes.contains("layout-pane\"><a href=\"I-1\">King James Version<")); // the second pane of the sample's layout
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done));
        Launch.settle(200);
    }

    @Test
    public void twoPaneChosenInTheLayoutScreenShowsBothCollectionsAndIsKept() throws Exception {
        ReaderActivity activity = Launch.start();
        chooseLayout(activity, DataSource.TWO_PANE);
        String html = viewerText(activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView());
        assertTrue(html, html.contains("made through him") && html.contains("made by him"));

        activity = Launch.restart(); // a cold restart
        assertEquals(DataSource.TWO_PANE, activity.getLibrary().getSettings().getLayoutMode());
        html = viewerText(activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView());
        assertTrue(html, html.contains("made by him"));

        Launch.drawer(activity, 102); // the second pane tapped: the chooser, kept over a rotation
        // Of all web views on the layout screen, the first whose HTML has a layout pane is the
        // pane list.
        WebView panes = find(activity.getSupportFragmentManager().findFragmentByTag("Layout").getView(), WebView.class, new java.util.ArrayList<>())
                .stream().filter(view -> viewerText(view).contains("layout-pane")).findFirst().get();
        tap(panes, "I-1");
        activity = Launch.rotate();
        // The selector, opened from the second pane and made again by the rotation, sets that pane
        // to its first choice.
        tap(find(activity.getSupportFragmentManager().findFragmentByTag("Layout_Selector").getView(), WebView.class), "I-0");
        html = viewerText(activity.getSupportFragmentManager().findFragmentByTag("Layout").getView());
        assertTrue(html, html.contains("layout-pane\"><a href=\"I-1\">Sample Bible<"));

        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done)); // the panes picked stay with two-pane
        Launch.drawer(activity, 102);
        ViewPager modes = activity.getSupportFragmentManager().findFragmentByTag("Layout").getView().findViewById(R.id.layout_pager);
        // Page 0 of the mode pager is single pane; the second pane picked earlier must still be
        // listed after a restart.
        modes.setCurrentItem(0); // single pane
        activity.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(R.id.menu_done));
        activity = Launch.restart();
        assertEquals(DataSource.SINGLE_PANE, activity.getLibrary().getSettings().getLayoutMode());
        Launch.drawer(activity, 102);
        html = viewerText(activity.getSupportFragmentManager().findFragmentByTag("Layout").getView());
        assertTrue(html, html.contains("layout-pane\"><a href=\"I-1\">Sample Bible<"));
    }

    /** Web views under Robolectric have no zoom; the page's positions are taken at scale 1. */
    @org.robolectric.annotation.Implements(WebView.class)
    public static class UnzoomedWebView extends org.robolectric.shadows.ShadowWebView {
        /**
         * The shadow's scale is fixed at 1, so the positions the script reports map straight to
         * scroll offsets.
         */
        @org.robolectric.annotation.Implementation
        protected float getScale() {
            return 1f;
        }
    }

    /** A pane's page scrolled after a touch. */
    private static void scrollPane(WebView page, int y) {
        // An ACTION_DOWN (action 0) at 10,10 goes to the page's touch listener before the scroll.
        shadowOf(page).getOnTouchListener().onTouch(page, android.view.MotionEvent.obtain(0, 0, 0, 10, 10, 0));
        page.scrollTo(0, y);
        Launch.idle();
    }

    /** The verse positions a page's script reports (a JSON batch) once asked for them. */
    private static void positions(WebView page, String json) {
        ((org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder.Bridge) shadowOf(page).getJavascriptInterface("JsInterface")).addVersePositions(json);
        Launch.idle();
    }

    @Test
    @org.robolectric.annotation.Config(shadows = UnzoomedWebView.class)
    public void twoPaneScrollingOnePaneScrollsTheOtherToTheSameVerse() throws Exception {
        ReaderActivity activity = Launch.start();
        chooseLayout(activity, DataSource.TWO_PANE);
        java.util.List<WebView> panes = new java.util.ArrayList<>();
        // One current page per pager of the viewer, in order, with onPageFinished sent so that
        // each can take its script.
        for (ViewPager pager : find(activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView(), ViewPager.class, new java.util.ArrayList<>())) {
            panes.add(find(((BookPagerAdapter) pager.getAdapter()).getCurrentPage().getView(), WebView.class));
            shadowOf(panes.get(panes.size() - 1)).getWebViewClient().onPageFinished(panes.get(panes.size() - 1), "file:///android_asset/");
        }
        WebView web = panes.get(0);
        WebView kjv = panes.get(1);
        assertTrue(viewerText(kjv).contains("made by him") && viewerText(kjv).contains("<div id=\"3\""));
        // the heading's and verses' divs (ids s1, 1, 2, 3 ...) lie lower in the KJV pane
        scrollPane(web, 10);
        // The first pane is scrolled once before its positions are given and once after, with the
        // second pane's positions in between.
        positions(web, "[{\"id\":\"s1\",\"top\":0,\"bottom\":50},{\"id\":\"1\",\"top\":100,\"bottom\":200},{\"id\":\"2\",\"top\":200,\"bottom\":300},{\"id\":\"3\",\"top\":300,\"bottom\":400},{\"id\":\"4\",\"top\":400,\"bottom\":500}]");
        scrollPane(web, 20);
        positions(kjv, "[{\"id\":\"s1\",\"top\":0,\"bottom\":50},{\"id\":\"1\",\"top\":150,\"bottom\":300},{\"id\":\"2\",\"top\":300,\"bottom\":450},{\"id\":\"3\",\"top\":450,\"bottom\":600},{\"id\":\"4\",\"top\":600,\"bottom\":750}]");
        // 250 lies halfway through verse 2 in the first pane (200 to 300); halfway through verse 2
        // in the KJV pane (300 to 450) is 375.
        scrollPane(web, 250); // halfway from verse 2 to verse 3
        // The other pane's scroll runs on the main looper, so 400 ms is let pass.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(400));
        assertEquals(375, kjv.getScrollY()); // the KJV pane too
        assertEquals(250, web.getScrollY());

        activity = Launch.rotate(); // the page made again goes back to the verse it showed
        ViewPager pager = find(activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView(), ViewPager.class);
        web = find(((BookPagerAdapter) pager.getAdapter()).getCurrentPage().getView(), WebView.class);
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/");
        String script = shadowOf(web).getLastEvaluatedJavascript();
        // After the rotation the script run at page finish scrolls to element id 3.
        assertTrue(script, script.contains("function scrollToElement(id)") && script.endsWith("})('3')"));
    }

    @Test
    public void verseByVerseFollowsEachVerseWithTheSameVerseOfTheSecondText() throws Exception {
        ReaderActivity activity = Launch.start();
        chooseLayout(activity, DataSource.VERSE_BY_VERSE);
        String html = shownPage(activity);
        // In verse by verse each verse of the second text must follow the same verse of the first
        // and come before the next verse.
        int web = html.indexOf("made through him");
        int kjv = html.indexOf("made by him");
        assertTrue(html, web > 0 && kjv > web && kjv < html.indexOf("In him was life"));
    }

    @Test
    public void theBookAndChapterSelectorOfTheTitleGoesToRomans1() throws Exception {
        ReaderActivity activity = Launch.start();
        View title = button(activity.findViewById(R.id.toolbar), "John");
        title.performClick();
        Launch.idle();
        View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        button(popup, "Romans").performClick();
        Launch.idle();
        button(popup, "1").performClick();
        Launch.idle();
        java.util.ArrayList<View> verses = new java.util.ArrayList<>();
        // findViewsWithText also matches the chapter's "1" button, so the last match, a verse, is
        // clicked.
        popup.findViewsWithText(verses, "1", View.FIND_VIEWS_WITH_TEXT);
        verses.get(verses.size() - 1).performClick();
        Launch.settle(200);
        assertEquals("ROM 1", place(activity));
        assertTrue(shownPage(activity).contains("Paul, a servant of Jesus Christ"));
    }

    @Test
    public void aChapterOfAnAudioOnlyBookPickedInTheSelectorPlays() throws Exception {
        org.robolectric.shadows.util.DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // Every media source reports a length of 45000 ms.
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(source -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(45000, 0));
        ReaderActivity activity = Launch.start();
        activity.getLibrary().getCurrentCollection().getBook("ROM").setMode(app.publication.Mode.AUDIO_ONLY);
        button(activity.findViewById(R.id.toolbar), "John").performClick();
        Launch.idle();
        View popup = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        button(popup, "Romans").performClick();
        Launch.idle();
        // Choosing the book alone does not start audio; choosing chapter 1 of the audio-only book
        // does, with ROM-01.
        assertTrue(!activity.getReaderApp().getAudioController().isOn());
        button(popup, "1").performClick();
        Launch.idle();
        assertTrue(activity.getReaderApp().getAudioController().isOn());
        app.audio.AudioPlayer player = ((ReaderApplication) activity.getApplication()).getPlaybackManager().getAudioPlayer();
        assertTrue(player.isPlaying() && "audio/ROM-01.mp3".equals(player.getSource()));
    }

    @Test
    public void aDeepLinkWithARefParameterOpensRomans1() throws Exception {
        ((ReaderApplication) org.robolectric.RuntimeEnvironment.getApplication()).getPreferences().edit()
                .putBoolean("has-run-before", true).commit();
        // The ref parameter is URL-encoded as ROM 1:1.
        android.content.Intent intent = new android.content.Intent(android.content.Intent.ACTION_VIEW,
                android.net.Uri.parse("https://example.org/app?ref=ROM%201:1"));
        ReaderActivity activity = org.robolectric.Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
        // Polls for up to 500 steps of 10 ms, idling between them, until the library has loaded.
        for (int i = 0; i < 500 && !activity.isLibraryLoaded(); i++) {
            Thread.sleep(10);
            Launch.idle();
        }
        Launch.settle(200);
        assertEquals("ROM 1", place(activity));
        assertTrue(shownPage(activity).contains("Paul, a servant of Jesus Christ"));
    }
}
