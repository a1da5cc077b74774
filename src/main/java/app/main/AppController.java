/*
 * Connects the main screen to the ScriptureReader library and to the activity's SharedPreferences.
 * Book text is read from the assets on demand through prepareBook, which initialize, download,
 * onBookChanged, onLinkFollowed and onPageSelected all use. The reader's place is stored under
 * "book" and "chapter", and the layout and current collection under "layout",
 * "layout-collections-…" and "collection", so that saveTo can write them and loadLayout can read
 * them back at the next start. Settings the reader picks go into the library's feature catalogue
 * through putInForce and are stored under "setting-" plus their key, so loadSettings can put them
 * in force again at start.
 */
package app.main;

import android.content.SharedPreferences;

import java.util.List;

import app.booklist.DataSource;
import app.history.HistoryLink;
import app.history.ReadingHistory;
import app.html.HtmlBuilder;
import app.model2.Catalog;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.settings.SettingItem;
import app.theme.ContentEntry;
import app.theme.EntryList;
import app.theme.ReaderSettings;
import app.theme.ReaderState;

/**
 * What the main screen does with the library: which book to open, preparing books for display,
 * and the place and first-run state kept in the preferences.
 */
public class AppController {
    /**
     * Preference key of the first-run flag; a missing key reads as false, so a fresh install
     * counts as not having run.
     */
    private static final String HAS_RUN_BEFORE = "has-run-before";
    /**
     * Prefix that keeps the reader's own setting values apart from other preference keys;
     * loadSettings strips it again to get the feature key.
     */
    private static final String SETTING = "setting-";
    /** The settings whose value the app reads under the name their default comes from. */
    private static final java.util.Map<String, String> READ_AS = java.util.Map.of("verse-numbers", "show-verse-numbers",
            "red-letters", "show-red-letters", "glossary-words", "show-glossary-words", "book-selection", "book-select",
            "verse-selection", "show-verse-selector", "audio-auto-download", "audio-download-mode");

    /**
     * Source of the preferences, assets, configuration and interface language; the controller
     * keeps no preferences of its own.
     */
    private final BaseActivity activity;
    private final ScriptureReader library;

    public AppController(BaseActivity activity, ScriptureReader library) {
        this.activity = activity;
        this.library = library;
    }

    private SharedPreferences getPreferences() {
        return activity.getPreferences();
    }

    /** Prepares the books of the collections on display. */
    public void initialize() {
        // Every collection on display has all its books read here, and each entry is cast to
        // Bible.
        for (Object collection : library.getDisplayedCollections()) {
            prepareCollection((Bible) collection);
        }
    }

    public boolean hasRunBefore() {
        return getPreferences().getBoolean(HAS_RUN_BEFORE, false);
    }

    public void setRunBefore() {
        getPreferences().edit().putBoolean(HAS_RUN_BEFORE, true).apply();
    }

    /**
     * The book the reader had open last (preference "book") in the current collection, else the
     * collection's first book.
     */
    public Publication getDefaultBook() {
        Bible collection = library.getCurrentCollection();
        if (collection == null) {
            return null;
        }
        // When getBook gives null for the stored id (including the empty default), the
        // collection's first book is used instead.
        Publication book = collection.getBook(getPreferences().getString("book", ""));
        return book != null ? book : collection.getFirstBook();
    }

    /**
     * The chapter the reader had open in the book (0 for its introduction); -1 when the book is
     * not the one last open.
     */
    public int getSavedChapter(Publication book) {
        // The stored chapter counts only for the book stored with it: with "GEN" and 3 stored, GEN
        // gives 3 and any other book gives -1, as does a missing "chapter" key.
        if (book != null && book.getId().equals(getPreferences().getString("book", ""))) {
            return getPreferences().getInt("chapter", -1);
        }
        return -1;
    }

    /** Keeps the place on show, so the next start opens it. */
    public void onChapterDisplayed(Publication book, Chapter chapter) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString("book", book.getId());
        // A null chapter is stored as 0, the number getSavedChapter hands back for the book's
        // introduction.
        editor.putInt("chapter", chapter != null ? chapter.getNumber() : 0);
        editor.apply();
    }

    /**
     * Makes the collection, book and chapter the current ones; with keep the place is also kept
     * for the next start.
     */
    public void setSelection(Bible collection, Publication book, Chapter chapter, boolean keep) {
        // setCurrentChapter receives the book and setCurrentPage receives the chapter.
        library.setCurrentCollection(collection);
        library.setCurrentChapter(book);
        library.setCurrentPage(chapter);
        // Without keep, or with no book, only the library's selection changes and the stored place
        // stays as it was.
        if (keep && book != null) {
            onChapterDisplayed(book, chapter);
        }
    }

    /** The chapter a plan reading or a link opened is the reader's place. */
    public AppController getReadingTracker() {
        // Returns this controller itself, so plan readings and links reach onChapterOpened and
        // store the place just as a displayed chapter does.
        return this;
    }

    public void onChapterOpened(Publication book, Chapter chapter) {
        onChapterDisplayed(book, chapter);
    }

    /** The reading history is the user data kept between runs. */
    public ReadingHistory getUserData() {
        return activity.getReaderApp().getHistory();
    }

    public void flushUserData() {
        getUserData().save();
    }

    /**
     * Keeps the collection on show and the layout with its collections (the book and chapter are
     * kept by the activity).
     */
    public void saveTo(SharedPreferences.Editor editor) {
        Bible collection = library.getCurrentCollection();
        // loadLayout reads this back with findBook and only uses it while that collection is still
        // on display.
        editor.putString("collection", collection != null ? collection.getId() : "");
        DataSource mode = library.getSettings().getLayoutMode();
        for (ReaderState layout : library.getSettings().getLayoutSettings()) { // each layout's panes, also those not on show
            StringBuilder ids = new StringBuilder();
            for (Object entry : layout.getEntries()) {
                // Joined with commas, for example entries A, B and C give "A,B,C"; loadLayout
                // splits on the comma to rebuild the list.
                ids.append(ids.length() > 0 ? "," : "").append(((ContentEntry) entry).getText());
            }
            // One key per layout, named after its book's code, so each layout's list is restored
            // separately.
            editor.putString("layout-collections-" + layout.getBook().getCode(), ids.toString());
        }
        editor.putString("layout", mode.getCode());
        if (activity.getConfig().getLineHeight() == activity.getConfig().getDefaultLineHeight()) {
            editor.remove("line-height"); // set back to the default: the other height kept before goes
        }
    }

    /** The library just read shows the layout and the collection kept by saveTo. */
    public void loadLayout() {
        // An empty mode means no layout was stored, so the per-layout lists are left as the
        // library loaded them.
        String mode = getPreferences().getString("layout", "");
        if (!mode.isEmpty()) {
            library.getSettings().setLayoutMode(DataSource.fromCode(mode));
            for (ReaderState layout : library.getSettings().getLayoutSettings()) {
                String ids = getPreferences().getString("layout-collections-" + layout.getBook().getCode(), "");
                if (!ids.isEmpty()) {
                    EntryList entries = layout.getEntries();
                    // The stored list replaces the loaded entries instead of adding to them; a
                    // layout with no stored list keeps its loaded entries.
                    entries.clear();
                    for (String id : ids.split(",")) {
                        entries.addMainEntry(id);
                    }
                }
            }
            // Runs once, after every layout's entries are rebuilt.
            library.refreshSelection();
        }
        Bible collection = library.findBook(getPreferences().getString("collection", ""));
        // The stored collection becomes current only if it is among those displayed; otherwise the
        // current collection is left as it is.
        if (collection != null && library.getDisplayedCollections().contains(collection)) {
            library.setCurrentCollection(collection);
        }
    }

    /** The interface text "About_Text" of the app definition; "" when it has none. */
    public String getAboutText() {
        ReaderSettings settings = library.getSettings();
        String text = settings.getPreferences().getTextIn("About_Text", activity.getInterfaceLanguage().getCode());
        return text != null ? text : "";
    }

    /** The books come from the assets: no chapter has to be downloaded. */
    public boolean needsDownload(Bible collection, Publication book, Chapter chapter) {
        // Always false, so callers never wait on a download before they show a chapter.
        return false;
    }

    /** Makes the chapter's book ready, then goes on where the caller left off. */
    public void download(Bible collection, Publication book, Chapter chapter, Runnable callback) {
        // The book is read on the calling thread before the callback runs.
        prepareBook(collection, book);
        callback.run();
    }

    public void onBookChanged(Publication oldBook, Publication newBook) {
        // Nothing is read when there is no new book or when the book did not change.
        if (newBook != null && newBook != oldBook) {
            prepareBook(library.getCurrentCollection(), newBook);
        }
    }

    public void onLinkFollowed(Bible collection, Publication book, int chapterNumber) {
        prepareBook(collection, book);
    }

    /**
     * The viewer's pager moved to the page at the position. With swiping between books the
     * positions run across the collection's books (as BookPagerAdapter counts them), else across
     * the current book; a book's introduction is its first page.
     */
    public void onPageSelected(Bible collection, int position) {
        Publication book = library.getCurrentChapter();
        Chapter shown = library.getCurrentPage();
        // Positions span all books only when swiping between books is on and the current book is
        // not a quiz; otherwise they count within the current book.
        if (collection != null && library.getSettings().getBoolean("book-swipe-between-books") && !Publication.isQuiz(book)) {
            book = collection.getBookAtPage(position);
            // A position that falls in no book leaves the selection unchanged.
            if (book == null) {
                return;
            }
            // Worked example: if the collection's second book starts at page 30, position 32
            // selects that book and becomes 2 within it.
            position -= collection.getStartPageOf(book);
            if (book != library.getCurrentChapter()) {
                // A book reached by swiping is read and made current before its page is chosen.
                prepareBook(collection, book);
                library.setCurrentChapter(book);
            }
        }
        // With an introduction, page 0 is the introduction: position 0 becomes -1 and selects it,
        // and position 3 becomes 2, the third entry of getPages.
        if (book != null && book.hasIntroduction()) {
            position--;
            if (position < 0) {
                library.setCurrentPage(book.getIntroduction());
            }
        }
        // A position out of range, including the introduction's -1, leaves the page set above
        // unchanged.
        if (book != null && position >= 0 && position < book.getPages().size()) {
            library.setCurrentPage((Chapter) book.getPages().get(position));
        }
        // The page is compared by identity with the one shown before, so landing on the same page
        // keeps the selected verse.
        if (library.getCurrentPage() != shown) {
            library.setCurrentVerse(""); // a chapter reached by a swipe is the whole chapter
        }
    }

    /** Gives the settings of the settings list the values in force. */
    public void prepareSettings() {
        Catalog features = library.getSettings().getFeatures();
        for (SettingItem item : library.getPendingItems()) {
            // Each pending item gets the catalogue's value for its key, with the item's own
            // default passed as the fallback.
            item.setValue(features.getString(item.getKey(), item.getDefaultValue()));
        }
    }

    /**
     * Puts the value the reader picked in force and keeps it in the preferences ("setting-" and its
     * key); the pages are written again with it.
     */
    public void applySetting(SettingItem setting) {
        // The value is put in force first and stored second; then the cached pages are cleared, so
        // the screen settings and the action bar redraw with it.
        putInForce(setting.getKey(), setting.getValue());
        getPreferences().edit().putString(SETTING + setting.getKey(), setting.getValue()).apply();
        library.clearCache();
        activity.applyScreenSettings();
        activity.updateActionBar(); // the title and the drawer in the interface language
    }

    /** Puts the values the reader picked on the settings screen in force again (at start). */
    public void loadSettings() {
        for (java.util.Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            if (entry.getKey().startsWith(SETTING)) {
                // For example, "setting-keep-screen-on" is put in force as "keep-screen-on"; any
                // stored type is turned into text with String.valueOf, so true becomes "true".
                putInForce(entry.getKey().substring(SETTING.length()), String.valueOf(entry.getValue()));
            }
        }
    }

    private void putInForce(String key, String value) {
        library.getSettings().getFeatures().setValue(key, value);
        // The value is also set under the READ_AS name, so "red-letters" sets "show-red-letters"
        // as well; a key not in READ_AS is set twice under the same name.
        library.getSettings().getFeatures().setValue(READ_AS.getOrDefault(key, key), value);
        if ("interface-language".equals(key)) {
            // The language chosen is the interface language (AppSession.getLanguage) and that of its texts
            library.getSettings().setLanguage(value);
            // Reloads the localized strings, so BaseActivity.localize answers in the new language.
            app.util.LocalizedStrings.INSTANCE.setStrings(library.getSettings().getPreferences(), value);
        }
    }

    public HtmlBuilder getHtmlBuilder() {
        return new HtmlBuilder(library);
    }

    /** The passage of the reading history at the index (as the viewer numbers it). */
    public HistoryLink getHistoryLink(int index) {
        java.util.List<app.publication.Reference> recent = getUserData().getRecent();
        // An index outside the recent list gives null instead of throwing.
        return index >= 0 && index < recent.size() ? new HistoryLink(recent.get(index)) : null;
    }

    /** Reads the book's text from the assets if it has not been read. */
    public void prepareBook(Bible collection, Publication book) {
        // Books already ready are skipped, so repeated calls are cheap; a null collection or null
        // book does nothing.
        if (collection != null && book != null && !book.isReady()) {
            new LibraryLoader(activity.getAssets()).loadBook(collection, book);
        }
    }

    public void prepareCollection(Bible collection) {
        // Reads every book in turn on the calling thread; initialize runs this for each displayed
        // collection.
        List<Publication> books = collection.getBooks();
        for (Publication book : books) {
            prepareBook(collection, book);
        }
    }
}
