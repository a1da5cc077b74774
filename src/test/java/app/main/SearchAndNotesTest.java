/*
 * Robolectric tests that drive a ReaderActivity through the Launch helpers and check what the user
 * would see and what reaches storage. The search screen is fed through its EditText and the IME
 * search action, and its results are read from the ListView adapter. Verse selection, note links
 * and text selection are simulated by handing URLs such as "SELECT-3" or "N-1" to the page
 * WebView's client, as the page itself would. Results are checked in three places: the HTML last
 * loaded into each WebView, a freshly built AnnotationStorage, and the exported share file. Each
 * test starts its own activity with Launch.start, and waits with Launch.idle or Launch.settle
 * after any step that posts work before it reads the views.
 */
package app.main;

import static app.main.Launch.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowPopupMenu;

import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.reader.AnnotationsFragment;
import app.reader.NoteFragment;
import app.reader.SearchFragment;

/**
 * Search from the drawer finds verses and opens the one tapped; a verse selected on the page gets
 * a bookmark, a highlight and a note, shown in the chapter and in their lists, kept in the
 * database over a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchAndNotesTest {

    /**
     * Walks every TextView that find returns under the view and appends each text followed by '|'.
     * A result row with a reference and a verse therefore reads "John 1:5|The light shines…|", and
     * a view without any TextView gives the empty string.
     */
    private static String texts(View view) {
        StringBuilder text = new StringBuilder();
        for (TextView textView : find(view, TextView.class, new ArrayList<>())) {
            text.append(textView.getText()).append('|');
        }
        return text.toString();
    }

    /**
     * Returns the first view in find's order whose content description equals the given text, or
     * null if none does. String.valueOf turns a missing description into "null", so equals never
     * sees a null. Callers click the result directly, so a missing button ends the test with a
     * NullPointerException.
     */
    private static View described(View root, String description) {
        for (View view : find(root, View.class, new ArrayList<>())) {
            if (description.equals(String.valueOf(view.getContentDescription()))) {
                return view;
            }
        }
        return null;
    }

    /** The stored annotations: type, verse and pen of each. */
    private static String kept(ReaderActivity activity) {
        // Builds a new AnnotationStorage each time, so the list shows what was written to the
        // database rather than what the screen holds. It keeps the order loadAnnotations returns,
        // giving strings like "[note 4 0, bookmark 1 0]".
        List<String> kept = new ArrayList<>();
        for (Annotation annotation : new AnnotationStorage(activity, activity.getLibrary()).loadAnnotations()) {
            kept.add(annotation.getType().getName() + " " + annotation.getReference().getVerseNumber() + " " + annotation.getColor());
        }
        return kept.toString();
    }

    /** The page of the book viewer on show whose chapter holds the text. */
    private static WebView shownPage(ReaderActivity activity, String text) {
        // Every WebView in the viewer is checked, and the last one that is shown and whose last
        // loaded HTML contains the text wins. Pages loaded but off screen are passed over, and
        // null comes back if none matches.
        WebView page = null;
        for (WebView view : find(activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView(), WebView.class, new ArrayList<>())) {
            page = view.isShown() && shadowOf(view).getLastLoadDataWithBaseURL().data.contains(text) ? view : page;
        }
        return page;
    }

    private static void search(EditText field, String text) throws InterruptedException {
        // The text is set first, then the search action is fired as the keyboard's search key
        // would fire it. The settle gives the results time to reach the list before the caller
        // reads it.
        field.setText(text);
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        Launch.settle(300);
    }

    @Test
    public void searchFindsTheVersesOfAWordAndOpensTheOneTapped() throws Exception {
        ReaderActivity activity = Launch.start();
        String chapter = Launch.toolbar(activity);
        Launch.drawer(activity, 101);
        // The toolbar text is also the failure message, so a wrong screen shows what was on the
        // bar.
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("2:Search|"));
        SearchFragment screen = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("Search");
        EditText field = find(screen.getView(), EditText.class, new ArrayList<>()).get(0);
        ListView list = find(screen.getView(), ListView.class, new ArrayList<>()).get(0);

        // A query of only a space must give an empty list and the "0 found" label somewhere in the
        // window.
        search(field, " ");
        assertEquals(0, list.getAdapter().getCount());
        assertTrue(texts(activity.getWindow().getDecorView()).contains("0 found"));

        search(field, "light");
        // "light" gives three rows, and row 1 is John 1:5. getView(1, null, list) builds a fresh
        // row for that position to read its texts.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("John 1:5|The light shines in the darkness, and the darkness hasn’t overcome it.|",
                texts(list.getAdapter().getView(1, null, list)));

        // Whole words (shown, on by default): "wed" is in no verse as a word, but in three as a part.
        search(field, "wed");
        assertEquals(0, list.getAdapter().getCount());
        // The first CheckBox on the search screen is the whole-words option, and the search is run
        // again after unchecking it.
        find(screen.getView(), CheckBox.class, new ArrayList<>()).get(0).setChecked(false);
        search(field, "wed");
        assertEquals(3, list.getAdapter().getCount());

        // Accents are not matched (the default): the query loses them as the text does.
        search(field, "dárkness");
        assertEquals(1, list.getAdapter().getCount());

        // Back: the chapter with its type, title and items, also after the highlights and back.
        Launch.back(activity);
        // The toolbar string taken right after start must come back exactly, both straight after
        // the search and after a visit to the 202 drawer item.
        assertEquals(chapter, Launch.toolbar(activity));
        Launch.drawer(activity, 202);
        Launch.back(activity);
        assertEquals(chapter, Launch.toolbar(activity));
        Launch.drawer(activity, 101);
        // Field and list are looked up again from the fragment now tagged "Search" rather than
        // reusing the earlier references.
        field = find(activity.getSupportFragmentManager().findFragmentByTag("Search").getView(), EditText.class);
        list = find(activity.getSupportFragmentManager().findFragmentByTag("Search").getView(), ListView.class);

        search(field, "light");
        // A tap on position 1, the John 1:5 row shown above, must open screen type 50 on chapter
        // "JHN", page 1.
        list.performItemClick(null, 1, 1);
        Launch.idle();
        assertEquals(50, activity.getScreenType());
        assertEquals("JHN", activity.getLibrary().getCurrentChapter().getId());
        assertEquals(1, activity.getLibrary().getCurrentPage().getNumber());

        // Words selected on the page: the text menu's Search opens the search screen with them.
        WebView page = shownPage(activity, "The light shines");
        // The page reports a text selection, and the popup item tagged 5004 is clicked. The page
        // is then expected to run script that hands the selection back through JsInterface, and
        // the test makes that callback itself with "the darkness" and 4.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "TEXT-SELECTED-40,60");
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(5004).performClick();
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("JsInterface.retrievedSelectedText(text, 4)"));
        ((ReaderJsInterfaceBuilder.Bridge) shadowOf(page).getJavascriptInterface("JsInterface")).retrievedSelectedText("the darkness", 4);
        Launch.idle();
        screen = (SearchFragment) activity.getSupportFragmentManager().findFragmentByTag("Search");
        assertEquals("the darkness", find(screen.getView(), EditText.class, new ArrayList<>()).get(0).getText().toString());
        // The search screen opens with the words already in its field, and the settle lets its
        // search finish.
        Launch.settle(300);
        list = find(screen.getView(), ListView.class, new ArrayList<>()).get(0);
        assertEquals(1, list.getAdapter().getCount()); // searched for the words, not the last search's 3 results
    }

    @Test
    public void backFromAVerseFoundShowsTheSearchThenTheChapterReadBefore() throws Exception {
        ReaderActivity activity = Launch.start();
        String chapter = Launch.toolbar(activity);
        Launch.drawer(activity, 101);
        search(find(activity.getSupportFragmentManager().findFragmentByTag("Search").getView(), EditText.class), "God");
        // Position 3 of the "God" results lies in Romans 2, which the next assertion checks on the
        // toolbar.
        find(activity.getSupportFragmentManager().findFragmentByTag("Search").getView(), ListView.class).performItemClick(null, 3, 3);
        Launch.idle();
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("50:Romans|2|"));
        // Back pressed twice retraces the path: the verse found gives way to the search screen,
        // and then to the chapter read at start.
        Launch.back(activity);
        assertTrue(Launch.toolbar(activity), Launch.toolbar(activity).startsWith("2:Search|"));
        Launch.back(activity);
        assertEquals(chapter, Launch.toolbar(activity));
    }

    @Test
    public void aSearchStartedWhileAnotherRunsListsOnlyItsOwnResults() throws Exception {
        ReaderActivity activity = Launch.start();
        Launch.drawer(activity, 101);
        View screen = activity.getSupportFragmentManager().findFragmentByTag("Search").getView();
        EditText field = find(screen, EditText.class);
        ListView list = find(screen, ListView.class);
        search(field, "light");
        assertEquals(3, list.getAdapter().getCount());

        field.setText("light"); // searched again, then for another word before the first search has ended
        field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No settle separates the two searches, so results of the first "light" search arriving
        // late must not replace the single "darkness" row.
        search(field, "darkness");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("John 1:5|The light shines in the darkness, and the darkness hasn’t overcome it.|",
                texts(list.getAdapter().getView(0, null, list)));
    }

    @Test
    public void aSelectedVerseGetsABookmarkAHighlightAndANoteThatStay() throws Exception {
        ReaderActivity activity = Launch.start();
        View viewer = activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView();
        WebView page = null;
        // Among the viewer's WebViews, the chapter page is the one shown whose HTML contains John
        // 1:4's text.
        for (WebView view : find(viewer, WebView.class, new ArrayList<>())) {
            page = view.isShown() && shadowOf(view).getLastLoadDataWithBaseURL().data.contains("In him was life") ? view : page;
        }
        // Three selections in a row: verse 2 gets the Bookmarks button, verse 3 LanguageButton
        // index 1 (pen 2 in the HTML below), and verse 4 Add Note, which opens screen type 63.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-2");
        described(viewer, "Bookmarks").performClick();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-3");
        find(viewer, app.widgets.LanguageButton.class, new ArrayList<>()).get(1).performClick();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-4");
        described(viewer, "Add Note").performClick();
        Launch.idle();
        assertEquals(63, activity.getScreenType());
        ((EditText) activity.getSupportFragmentManager().findFragmentByTag("Note").getView()).setText("Life and light");
        activity = Launch.rotate(); // the note written outlasts a rotation
        // menu_done saves the note and leaves the note screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        Launch.idle();

        // The chapter shows them: bookmark after verse 2, pen 2 on verse 3, note after verse 4.
        viewer = activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView();
        // After the rotation the viewer and page are found again, because the earlier references
        // belong to the activity before the rotation.
        String html = "";
        for (WebView view : find(viewer, WebView.class, new ArrayList<>())) {
            String data = shadowOf(view).getLastLoadDataWithBaseURL().data;
            html = data.contains("In him was life") ? data : html;
            page = data.contains("In him was life") ? view : page;
        }
        assertTrue(html.contains("with God.<span id=\"bookmarks2\"><span id=\"bookmark0\"><a href=\"B-0\">"));
        assertTrue(html.contains("<div id=\"3\" class=\"txs seltxt hlp2\">"));
        assertTrue(html.contains("light of men.<span class=\"note\"><a href=\"N-1\">"));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "N-1"); // the note's mark opens the note
        Launch.idle();
        // Opening an existing note through its mark gives screen type 64, while the new note
        // earlier gave 63.
        assertEquals(64, activity.getScreenType());
        assertEquals("Life and light", ((NoteFragment) activity.getSupportFragmentManager().findFragmentByTag("Note")).getText());

        // A new start reads them from the annotations table.
        activity = Launch.start();
        // Drawer item 201 brings up the Annotations fragment. Its WebView lists the note under a
        // link "I-0" to John 1:4 with the saved text.
        Launch.drawer(activity, 201);
        AnnotationsFragment notes = (AnnotationsFragment) activity.getSupportFragmentManager().findFragmentByTag("Annotations");
        WebView listView = find(notes.getView(), WebView.class, new ArrayList<>()).get(0);
        assertTrue(shadowOf(listView).getLastLoadDataWithBaseURL().data.contains(
                "href=\"I-0\">John 1:4</a><div class=\"annotation-text\">Life and light</div>"));

        // Edit the note.
        shadowOf(listView).getWebViewClient().shouldOverrideUrlLoading(listView, "E-0");
        Launch.idle();
        assertEquals(64, activity.getScreenType());
        NoteFragment editor = (NoteFragment) activity.getSupportFragmentManager().findFragmentByTag("Note");
        assertEquals("Life and light", editor.getText());
        ((EditText) editor.getView()).setText("The light of men");
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_done));
        Launch.idle();
        assertEquals(62, activity.getScreenType()); // back one screen, to the notes
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof AnnotationsFragment);
        AnnotationList stored = new AnnotationStorage(activity, activity.getLibrary()).loadAnnotations();
        // Three annotations are stored: the bookmark, the highlight and the note, with the note at
        // index 2 holding the edited text.
        assertEquals(3, stored.size());
        assertEquals("The light of men", stored.get(2).getText());

        // Bookmarks: sorted, exported to annotations.txt, deleted.
        Launch.drawer(activity, 200);
        AnnotationsFragment bookmarks = (AnnotationsFragment) activity.getSupportFragmentManager().findFragmentByTag("Annotations");
        // menu_sort shows a popup with exactly two choices, "Reference" and "Date", and item 0,
        // Reference, is picked.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_sort));
        PopupMenu sorts = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals(2, sorts.getMenu().size());
        assertEquals("Reference, Date", sorts.getMenu().getItem(0).getTitle() + ", " + sorts.getMenu().getItem(1).getTitle());
        shadowOf(sorts).getOnMenuItemClickListener().onMenuItemClick(sorts.getMenu().getItem(0));
        // Sharing writes share/annotations.txt under the cache directory and starts another
        // activity. Lines end in CRLF, and fields are split by tabs as type, reference, then the
        // text, which is empty for a bookmark.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_share));
        File export = new File(activity.getCacheDir(), "share/annotations.txt");
        String exported = new String(Files.readAllBytes(export.toPath()), StandardCharsets.UTF_8);
        assertTrue(exported, exported.contains("\r\nbookmark\tJohn 1:2\t\r\n"));
        assertTrue(exported, exported.startsWith("Sample Reader\r\n")); // the definition's app name heads it
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        listView = find(bookmarks.getView(), WebView.class, new ArrayList<>()).get(0);
        // "D-0" on the bookmark list deletes its first entry, the only bookmark, so storage then
        // holds no BOOKMARK at all.
        shadowOf(listView).getWebViewClient().shouldOverrideUrlLoading(listView, "D-0");
        for (Annotation annotation : new AnnotationStorage(activity, activity.getLibrary()).loadAnnotations()) {
            assertFalse(annotation.getType() == app.annotation.AnnotationType.BOOKMARK);
        }

        // Back on the chapter the bar shows again: verse 1 gets a bookmark, verse 3 another pen,
        // then none (one highlight stored, then none).
        activity.getOnBackPressedDispatcher().onBackPressed();
        Launch.idle();
        viewer = activity.getSupportFragmentManager().findFragmentByTag("BookViewer").getView();
        page = shownPage(activity, "In him was life");
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-1");
        described(viewer, "Bookmarks").performClick();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "F-0"); // the page's footnote still opens
        Launch.idle();
        ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("popup")).dismiss();
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-3");
        // LanguageButton index 2 on verse 3 stores pen 3, and kept shows only "highlight 3 3", so
        // the pen 2 highlight from earlier was replaced rather than added to.
        find(viewer, app.widgets.LanguageButton.class, new ArrayList<>()).get(2).performClick();
        assertEquals("[note 4 0, bookmark 1 0, highlight 3 3]", kept(activity));
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-3");
        // Index 5 on the same verse removes its highlight, leaving the note and verse 1's new
        // bookmark.
        find(viewer, app.widgets.LanguageButton.class, new ArrayList<>()).get(5).performClick();
        assertEquals("[note 4 0, bookmark 1 0]", kept(activity));

        // A verse tapped, then words selected and the text menu's Copy: the bar goes with the selection.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "SELECT-2");
        assertTrue(described(viewer, "Bookmarks").isShown());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "TEXT-SELECTED-40,60");
        // The popup item tagged 5001 is the text menu's Copy. The Bookmarks button is shown before
        // it and hidden after it.
        shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewWithTag(5001).performClick();
        assertFalse(described(viewer, "Bookmarks").isShown());

        // Verse 1's bookmark taken off (its mark tapped selects the verse, with the bar): the page
        // drawn again (a rotation) is without it.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "B-1");
        assertTrue(described(viewer, "Bookmarks").isShown());
        described(viewer, "Bookmarks").performClick();
        activity = Launch.rotate();
        // After the rotation the page is loaded again, and verse 1's bookmark span is empty.
        assertTrue(shadowOf(shownPage(activity, "In him was life")).getLastLoadDataWithBaseURL().data.contains("<span id=\"bookmarks1\"></span>"));
    }
}
