package app.publication;

import app.plans.PlanProgress;

import app.access.AccessRule;
import app.annotation.HighlightList;
import app.annotation.NoteSet;
import app.assistant.AssistantTask;
import app.assistant.AssistantSource;
import app.booklist.DataSource;
import app.cache.ContentCache;
import app.feed.FeedList;
import app.colors.ColorItem;
import app.colors.ColorScheme;
import app.colors.ColorSetting;
import app.common.AudioSource;
import app.model2.Catalog;
import app.model2.LocalizedForm;
import app.common.MediaFile;
import app.common.MediaFileList;
import app.common.MediaVisitor;
import app.model2.MetadataList;
import app.common.VisitOptions;
import app.common.VisitResult;
import app.config.ConfigEntry;
import app.config.ConfigKey;
import app.config.LinkConfig;
import app.builder.AppContext;
import app.theme.AppSettings;
import app.builder.ProjectKind;
import app.media.MediaStore;
import app.model2.AudioFileList;
import app.model2.BookmarkList;
import app.planmodel.PlanList;
import app.items.RadioStationList;
import app.resources.ResourceList;
import app.playback.RepeatMode;
import app.settings.SettingItem;
import app.settings.SettingList;
import app.settings.SettingType;
import app.studynotes.StudyNoteType;
import app.studynotes.StudyNotes;
import app.style.ParagraphStyle;
import app.style.StyleDefinition;
import app.theme.ContentEntry;
import app.theme.ReaderState;
import app.theme.ThemeColors;
import app.theme.Pane;
import app.theme.PaneList;
import app.theme.PaneType;
import app.theme.ReaderSettings;
import app.theme.TabState;
import app.util.ComponentList;
import app.util.ComponentListBuilder;
import app.util.StringUtils;

import options.SearchOptions;
import java.io.IOException;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvaren.app.lib.common.ai.Messages;

/**
 * Reader state: the loaded books, the current selection and position, and the reader settings.
 */
public class ScriptureReader extends AppContext {

    /**
     * One settings object serves as getAppSettings, getTheme and getSettings, so all three
     * accessors read and change the same state.
     */
    private final ReaderSettings settings;
    /**
     * The library in order. Position matters: index 0 is the fallback selection and the fallback
     * for findBookWithContent, index 1 is the fallback second book of a multi-pane layout, and
     * renumberBooks numbers the books in this order.
     */
    private final List books;
    /**
     * Maps an upper-cased book id to its book. addBook and rebuildBookIndex fill it, and findBook
     * falls back to a linear id scan on a miss, so an entry that is missing costs time but does
     * not lose the book.
     */
    private final Map booksByCode;
    private final ContentCache contentCache;
    /**
     * Created with the object and never replaced, so reset does not empty it.
     */
    private final FeedList feeds = new FeedList();

    /**
     * Set false by reset and by clearTextSelection, and read through isSelectionFlag.
     */
    private boolean selectionFlag;
    /**
     * Holds a main publication when set through setCurrentChapter, because alternates are mapped
     * to the publication they belong to.
     */
    private Publication currentChapter;
    private Chapter currentPage;
    private String searchText;
    private SearchOptions searchOptions;
    /**
     * The same list is returned as the search results. clearHistory swaps in a new list instead of
     * emptying this one, so a list fetched before that call keeps its old entries.
     */
    private List history;
    /**
     * Built lazily by getSelectedBooks. Element 0 is the current book and element 1 the book of
     * the second pane, see getSecondBook and getSecondPaneIndex.
     */
    private List selectedBooks;
    /**
     * Only setPanes assigns it and reset sets it back to null; getPane returns null for any index
     * while it is unset.
     */
    private PaneList panes;
    private TabState tabState;
    private HighlightList highlights;
    private NoteSet notes;
    private BookmarkList bookmarks;
    private StudyNotes m_studyNotes;
    private MediaStore m_mediaStore = null;
    /**
     * Created on first use by getContentStore, which also hands it the reader settings.
     */
    private AssistantSource m_contentStore;

    private AudioSource m_audioSource = null;

    /**
     * The final collections are created before reset runs, because reset clears them; reset is
     * public and overridable, so a subclass override also runs here.
     */
    public ScriptureReader(ProjectKind pk) {
        this.settings = new ReaderSettings(pk);
        this.books = new ArrayList();
        this.booksByCode = new HashMap();
        this.contentCache = new ContentCache();

        // Gives a new reader the same empty state that a later reset produces.
        reset();
    }

    /**
     * Clears all content and resets reader-specific state.
     */
    @Override
    public void reset() {
        // The inherited state is reset before the reader's own parts, which sit on top of it.
        super.reset();
        settings.reset();
        // Empties the cached screens but keeps the cache object, so callers holding the
        // getContentCache result stay attached to it.
        getContentCache().getScreens().clear();
        books.clear();
        booksByCode.clear();
        currentChapter = null;
        currentPage = null;
        searchText = "";
        // clearHistory installs a fresh list, so getHistory does not return null after
        // construction.
        clearHistory();
        selectedBooks = null;
        panes = null;
        selectionFlag = false;
        m_audioSource = null;
        // Annotation containers that already exist are emptied in place rather than dropped, so
        // holders of these objects see them empty; containers never created stay null for their
        // lazy getters.
        if (highlights != null)
            highlights.clear();
        if (notes != null)
            notes.clear();
        if (m_studyNotes != null)
            m_studyNotes.clear();
    }

    // ----- AppSession -----

    @Override
    public AppSettings getAppSettings() {
        return this.settings;
    }

    public ContentCache getContentCache() {
        return this.contentCache;
    }

    /** The look of the app (colours, fonts, styles): its settings. */
    public AppSettings getTheme() {
        return this.settings;
    }

    /** The news feeds shown on the contents screens. */
    public FeedList getFeeds() {
        return this.feeds;
    }

    /**
     * Gets the application settings specific to the reader.
     */
    public ReaderSettings getSettings() {
        return this.settings;
    }

    @Override
    public ComponentList getComponents() {
        // Starts from the inherited component list and adds reader-specific players only when the
        // library content needs them.
        ComponentList components = super.getComponents();
        ComponentListBuilder builder = new ComponentListBuilder();
        builder.add(components);
        // True when any publication in any book is a Bloom book; that adds the Bloom Player
        // component.
        if (hasAudioChapters()) {
            builder.addComponent(21, "Bloom Player");
        }
        // hasWebmAudio walks every media file of the app and all books, so each call to
        // getComponents pays for a full media traversal.
        if (hasWebmAudio()) {
            builder.addComponent(16, "WebM Audio");
        }
        return builder.build();
    }

    // ----- Books -----

    public List getBooks() {
        return books;
    }

    public boolean hasBooks() {
        return !books.isEmpty();
    }

    /**
     * @return the first book in the library, or {@code null} if there are no books.
     */
    public Bible getFirstBook() {
        // With books present the first one is returned, even when it is disabled or empty; see
        // findBookWithContent for a content-aware choice.
        if (!books.isEmpty()) {
            return (Bible) books.get(0);
        }
        return null;
    }

    /**
     * @return the currently selected book, or the first book if no book is selected.
     */
    public Bible getSelectedBook() {
        // The first selected book wins, so setCurrentCollection, which moves a book to index 0,
        // changes the result. An empty selection falls back to the first library book, and with no
        // books the result is null.
        if (!getSelectedBooks().isEmpty()) {
            return (Bible) getSelectedBooks().get(0);
        }
        return this.getFirstBook();
    }

    /**
     * @return the currently selected books.
     */
    public List getSelectedBooks() {
        if (selectedBooks == null)
            selectedBooks = new ArrayList();
        return selectedBooks;
    }

    public Bible getCurrentBook() {
        return getSelectedBook();
    }

    public boolean hasBookId(int bookId) {
        return findBookById(bookId) != null;
    }

    public boolean hasBookNamed(String pathName) {
        return findBook(pathName) != null;
    }

    public boolean hasBookMatching(String code) {
        // Uses each book's matchesCode test, not the exact id comparison that findBook makes, so
        // the two can accept different codes.
        for (Bible bible : (List<Bible>) this.getBooks()) {
            if (bible.matchesCode(code))
                return true;
        }
        return false;
    }

    public Bible getSecondBook() {
        // Null when fewer than two books are selected, for example in single-pane layout.
        if (getSelectedBooks().size() > 1)
            return (Bible) getSelectedBooks().get(1);
        return null;
    }

    /**
     * @return the bible that contains the given publication, or {@code null} if not found.
     */
    public Bible findBookOfChapter(Publication publication) {
        // A null publication gives null without a scan; otherwise the first book whose
        // publications contain it is returned.
        if (publication != null) {
            Iterator it = this.getBooks().iterator();
            for (; it.hasNext(); ) {
                Bible bible = (Bible) it.next();
                if (bible.containsPublication(publication))
                    return bible;
            }
        }
        return null;
    }

    /**
     * Finds a publication in a book of the library.
     *
     * @param bookCode    The code of the book.
     * @param publicationId The ID of the publication within the book.
     */
    public Publication findPublication(String bookCode, String publicationId) {
        // A missing book or a missing publication both give null.
        Bible bible = findBook(bookCode);
        if (bible != null) {
            return bible.getPublication(publicationId);
        }
        return null;
    }

    /**
     * @return the books that are configured to allow "Verse of the Day".
     */
    private List booksAllowingVerseOfTheDay() {
        // Keeps library order; the settings screen offers the verse-of-the-day collection choice
        // only when this list holds more than one book.
        List books = new ArrayList();
        Iterator it = this.getBooks().iterator();
        while (it.hasNext()) {
            Bible bible = (Bible) it.next();
            if (bible.getSettings().getBoolean("bc-allow-verse-of-the-day"))
                books.add(bible);
        }
        return books;
    }

    /**
     * @return a unique bible ID for a new bible. Avoids collisions with existing books.
     */
    private String nextBookCode() {
        // Starts at the book count plus one and moves up until the code is free. Example: three
        // books with codes C01, C02 and C04 give a first try of 4, which is taken, then 5, which
        // is free.
        int num = this.getBooks().size() + 1;
        String result = "C" + StringUtils.zeroPad(num, 2);
        while (this.hasBookCode(result))
            result = "C" + StringUtils.zeroPad(++num, 2);
        return result;
    }

    /**
     * @return a new bible in the library with the next available ID.
     */
    public Bible createBook() {
        // The new book is appended to the library and indexed under its generated code.
        return addBook(nextBookCode());
    }

    /**
     * Adds a new bible to the library with the given bible ID.
     */
    public Bible addBook(String bookCode) {
        // Each new book starts from the reader's book defaults.
        Bible bible = new Bible(bookCode, this.getSettings().getBookDefaults());
        books.add(bible);
        // A book without an id is kept in the list but not indexed, so findBook can only reach it
        // by scanning once it gets an id.
        if (bible.hasId())
            booksByCode.put(bible.getId().toUpperCase(), bible);
        return bible;
    }

    /**
     * Gives every book without an ID the next free ID.
     */
    public void assignMissingBookCodes() {
        // num follows the book's position but only rises while looking for a free code. Example:
        // books [C01, no id, C02] give the second book 2, which is taken, then 3, so it gets C03.
        int num = 0;
        for (Bible bible : (List<Bible>) books) {
            num++;
            if (!bible.hasId()) {
                String code;
                for (code = "C" + StringUtils.zeroPad(num, 2); hasBookCode(code); code = "C" + StringUtils.zeroPad(num, 2)) {
                    num++;
                }
                bible.setId(code);
                // Empties the index after an id is set, so later findBook calls go through the
                // linear scan until rebuildBookIndex fills it again.
                booksByCode.clear();
            }
        }
    }

    /**
     * Removes a bible from the library.
     *
     * @return {@code true} if the bible was removed.
     */
    public boolean removeBook(Bible bible) {
        // A null book or a book not in the library changes nothing and gives false.
        if (bible != null) {
            boolean wasRemoved = books.remove(bible);
            if (wasRemoved) {
                // The index is rebuilt at once, so lookups in the clean-up steps below no longer
                // find the removed book.
                rebuildBookIndex();

                // remove the bible from the selection:
                this.getSelectedBooks().remove(bible);
                // The book's id is removed from every saved layout, so a later applyLayoutSetting
                // will not try to select it.
                ArrayList layoutSettings = this.getSettings().getLayoutSettings();
                for (Iterator<ReaderState> it = layoutSettings.iterator(); it.hasNext(); ) {
                    ReaderState layoutSetting = it.next();
                    layoutSetting.removeBook(bible.getId());
                }
                this.getContentStore().getBookSettings().removeBook(bible);
                // If the removed book was the only selected one, the selection is rebuilt from the
                // current layout, which falls back to the first remaining books.
                if (this.getSelectedBooks().isEmpty() && this.hasBooks())
                    this.refreshSelection();
                // Runs after any successful removal, even when the selection did not change.
                this.refreshVerseCache();
            }
            return wasRemoved;
        }
        return false;
    }

    /**
     * Keeps the bible at the given position and, if the array has duplicates or only layout
     * restricted bibles, puts other bibles into the remaining non-empty positions.
     *
     * @param pos position of the bible to keep.
     * @return {@code true} if a position was given a bible that is not layout restricted.
     */
    public boolean reorderBooks(Bible[] booksAtPositions, int pos) {
        // Works only when the chosen slot holds a book and the slots have duplicates or hold only
        // layout-restricted books. Example: slots [A, A] with pos 0 and library [A, B] give [A, B]
        // and return true.
        Bible bible = booksAtPositions[pos];
        if (bible != null
            && (hasDuplicates(booksAtPositions) || allRestricted(booksAtPositions))) {
            // Collects every slot index except pos; these are the slots that may receive another
            // book.
            ArrayList<Integer> otherPositions = new ArrayList<>();
            int idx = 0;
            for (Bible b : booksAtPositions) {
                if (idx != pos) {
                    otherPositions.add(Integer.valueOf(idx));
                }
                idx++;
            }

            List books = this.getBooks();

            boolean hasChanged = false;
            // Books already placed, starting with the kept book, so no book fills two slots.
            List reordered = new ArrayList();
            reordered.add(bible);
            for (Integer i : otherPositions) {
                // Empty slots stay empty; only filled slots are refilled.
                if (booksAtPositions[i.intValue()] != null) {
                    for (Bible b : (List<Bible>) books) {
                        if (!reordered.contains(b)) {
                            // The candidate is written into the array before the check, because
                            // allRestricted examines the array as it would be after the change.
                            booksAtPositions[i.intValue()] = b;
                            // A candidate is kept only when the array would then hold at least one
                            // unrestricted book; otherwise the loop tries the next candidate, and
                            // the slot keeps the last one written.
                            if (!allRestricted(booksAtPositions)) {
                                reordered.add(b);
                                hasChanged = true;
                                break;
                            }
                        }
                    }
                }
            }
            // True when at least one slot received a book that passed the restriction check.
            return hasChanged;
        }
        return false;
    }

    /**
     * @return {@code true} if any two entries in the bible array are the same bible.
     */
    private boolean hasDuplicates(Bible[] books) {
        // Counting compares identity, so two null slots also count as a duplicate.
        for (Bible b : books) {
            if (this.countOccurrences(books, b) > 1)
                return true;
        }
        return false;
    }

    /**
     * @return {@code true} if all the non-null bibles in the array are layout restricted.
     */
    private boolean allRestricted(Bible[] books) {
        // Null slots are skipped, so an array with no books at all gives true.
        boolean all = true;
        for (Bible b : books) {
            if (b != null) {
                all = all && this.isLayoutRestricted(b);
            }
        }
        return all;
    }

    /**
     * @return {@code true} if the bible is layout restricted.
     */
    private boolean isLayoutRestricted(Bible book) {
        // The setting is read from each book's own settings; a null book is never restricted.
        return book != null && book.getSettings().getBoolean("bc-layout-restricted");
    }

    /**
     * @return the number of times a bible appears in the array of bibles.
     */
    private int countOccurrences(Bible[] books, Bible toCount) {
        int result = 0;
        for (Bible b : books) {
            // Identity comparison, so only the same Bible object counts, not an equal one.
            if (toCount == b)
                result++;
        }
        return result;
    }

    /**
     * Replaces any em-dash and en-dash in a string with HTML codes.
     *
     * @return the escaped text.
     */
    private String escapeDashes(String text) {
        // Turns the em dash (U+2014) and the en dash (U+2013) into their HTML numeric character
        // references for text that is placed in HTML.
        return text.replace("\u2014", "&#8212;").replace("\u2013", "&#8211;");
    }

    /**
     * @return {@code true} if a bible has the given ID, ignoring case.
     */
    public boolean hasBookCode(String bookCode) {
        // Scans the list, not the index, so it also sees books added while the index was empty;
        // null or empty codes give false.
        if (StringUtils.isNotEmpty(bookCode)) {
            Iterator it = this.books.iterator();
            while (it.hasNext()) {
                Bible bible = (Bible) it.next();
                if (bible.getId().equalsIgnoreCase(bookCode))
                    return true;
            }
        }
        return false;
    }

    /**
     * Rebuilds the code-to-bible index used to cache book lookups.
     */
    public void rebuildBookIndex() {
        // Clears the index first so ids that were removed or renamed do not linger.
        booksByCode.clear();
        Iterator it = this.books.iterator();
        while (it.hasNext()) {
            Bible bible = (Bible) it.next();
            // Null entries in the list are skipped instead of failing the rebuild.
            if (bible == null)
                continue;
            // Keys are upper-cased, which lets findBook match ids regardless of case.
            if (bible.hasId())
                booksByCode.put(bible.getId().toUpperCase(), bible);
        }
    }

    /**
     * @return the first bible matching the given code or {@code null} if not found.
     */
    public Bible findBookByCode(String code) {
        // Returns the first book in library order whose matchesCode accepts the code.
        Iterator it = books.iterator();
        while (it.hasNext()) {
            Bible bible = (Bible) it.next();
            if (bible.matchesCode(code))
                return bible;
        }
        return null;
    }

    /**
     * @return the bible with the given number, or {@code null} if not found.
     */
    public Bible findBookById(int bibleId) {
        // Book numbers start at 1 (see renumberBooks), so zero or a negative id returns null
        // without a scan.
        if (bibleId > 0) {
            Iterator it = this.getBooks().iterator();
            while (it.hasNext()) {
                Bible bible = (Bible) it.next();
                if (bible.getNumber() == bibleId)
                    return bible;
            }
        }
        return null;
    }

    /**
     * @return the bible with the given ID (ignoring case), or {@code null} if not found.
     */
    public Bible findBook(String code) {
        // Null or empty codes return null at once.
        if (StringUtils.isNotEmpty(code)) {
            // Upper-casing the code matches how the index keys are stored, so "c01" finds the book
            // with id C01.
            Bible bible = (Bible) booksByCode.get(code.toUpperCase());
            // On an index miss the list is scanned with a case-insensitive id comparison. This
            // covers books whose ids changed after the last rebuildBookIndex.
            if (bible == null) {
                for (Bible candidate : (List<Bible>) books) {
                    if (candidate.getId().equalsIgnoreCase(code))
                        return candidate;
                }
            }
            return bible;
        }
        return null;
    }

    /**
     * @return {@code true} if the library has at least one usable bible with content.
     */
    public boolean hasContentBook() {
        Iterator it = this.getBooks().iterator();
        while (it.hasNext()) {
            Bible book = (Bible) it.next();
            if (hasContentChapter(book))
                return true;
        }
        return false;
    }

    /**
     * @return {@code true} if the bible is usable and has a publication with content.
     */
    public boolean hasContentChapter(Bible book) {
        // A null or disabled book has no usable content.
        if (isBookUsable(book)) {
            ArrayList chapters = book.getPublications();
            for (Iterator it = chapters.iterator(); it.hasNext(); ) {
                Publication chapter = (Publication) it.next();
                // A single non-empty publication is enough.
                if (!chapter.isEmpty()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * @return the selected bible if it has content, else the first bible with content (by book
     * order), or {@code null} if no bible has content.
     */
    public Bible findBookWithContent() {
        // The selected book is preferred, and the rest are tried in library order; the selected
        // book can be tested twice, at no harm.
        Bible bestOption = this.getSelectedBook();
        if (this.hasContentChapter(bestOption))
            return bestOption;
        Iterator it = this.getBooks().iterator();
        while (it.hasNext()) {
            Bible poorOption = (Bible) it.next();
            if (this.hasContentChapter(poorOption))
                return poorOption;
        }
        return null;
    }

    /**
     * @return the first bible one of whose name forms equals the given text.
     */
    public Bible findBookContaining(String name) {
        Bible result = null;
        for (Bible bible : (List<Bible>) this.books) {
            // Within each book the abbreviation forms are checked before the name forms; books are
            // checked in library order.
            ArrayList names = bible.getAbbreviationForms();
            for (Iterator it2 = names.iterator(); it2.hasNext(); ) {
                LocalizedForm form = (LocalizedForm) it2.next();
                // The match is exact and case-sensitive on each form's text.
                if (form.getText().equals(name)) {
                    result = bible;
                    break;
                }
            }
            if (result == null) {
                names = bible.getNameForms();
                for (Iterator it2 = names.iterator(); it2.hasNext(); ) {
                    LocalizedForm form = (LocalizedForm) it2.next();
                    if (form.getText().equals(name)) {
                        result = bible;
                        break;
                    }
                }
            }
            if (result != null) {
                return result;
            }
        }
        return result;
    }

    /**
     * @return {@code true} if the bible is non-null and not disabled.
     */
    public boolean isBookUsable(Bible book) {
        // A null book counts as unusable instead of failing.
        if (book != null) {
            return !book.isDisabled();
        }
        return false;
    }

    public List getSearchableBooks() {
        List result = new ArrayList();
        for (Bible bible : (List<Bible>) books) {
            if (bible.isSearchable()) {
                result.add(bible);
            }
        }
        return result;
    }

    /**
     * @return the number of publications of the bible that are shown in the book selector.
     */
    public int countSelectorPublications(Bible bible) {
        // Glossary publications default to the app option book-show-glossary, others default to
        // shown.
        boolean showGlossary = this.getSettings().isOptionEnabled("book-show-glossary");
        int count = 0;
        ArrayList publications = bible.getPublications();
        for (Iterator it = publications.iterator(); it.hasNext(); ) {
            Publication publication = (Publication) it.next();
            boolean defaultValue = publication.isGlossary() ? showGlossary : true;
            // A publication's own show-in-book-selector value overrides the default. Example: a
            // glossary with no value while the option is off is not counted, but one with the
            // value true is.
            if (StringUtils.parseBoolean(publication.getSettings().getString("show-in-book-selector"), defaultValue)) {
                count++;
            }
        }
        return count;
    }

    // ----- Session -----

    public Publication getCurrentChapter() {
        return currentChapter;
    }

    public void setCurrentChapter(Publication chapter) {
        // An alternate publication is replaced by its main publication; if no book knows the main
        // one, the current chapter becomes null.
        currentChapter = chapter != null && chapter.isAlternate() ? findMainPublication(chapter) : chapter;
    }

    public boolean hasCurrentChapter() {
        return currentChapter != null;
    }

    /**
     * @return the main publication of which the given publication is an alternate.
     */
    public Publication findMainPublication(Publication chapter) {
        Publication result = null;
        // Books are asked in library order and the first match is returned.
        for (Bible bible : (List<Bible>) this.getBooks()) {
            result = bible.findMainPublication(chapter);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    public boolean hasSearchText() {
        return StringUtils.isNotEmpty(searchText);
    }

    public Chapter getCurrentPage() {
        return currentPage;
    }

    public boolean hasCurrentPage() {
        return currentPage != null;
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String searchText) {
        this.searchText = searchText;
    }

    private final app.common.SearchState searchState = new app.common.SearchState();
    private boolean searchRunning;

    /**
     * The search screen's state (its title), the results found so far (app.model.SearchResult, in
     * the history list the results adapter reads) and whether it runs.
     */
    public app.common.SearchState getSearchState() {
        return searchState;
    }

    /**
     * The search results share the history list, so resetSearch and clearHistory also affect the
     * results the adapter shows.
     */
    public List getSearchResults() {
        return getHistory();
    }

    public boolean isSearchRunning() {
        return searchRunning;
    }

    public void setSearchRunning(boolean searchRunning) {
        this.searchRunning = searchRunning;
    }

    /** A new search: the results of the last one go. */
    public void resetSearch() {
        // Empties the shared list in place, so an adapter holding it sees no results.
        getHistory().clear();
        searchRunning = false;
    }

    /** Annotations (highlights, notes) are kept for books the user can open. */
    public boolean supportsAnnotations() {
        // True when any book has at least one publication.
        return hasBookContent();
    }

    /** Drops the verses selected on the page (they are kept on the current chapter's references). */
    public void clearTextSelection() {
        selectionFlag = false;
    }

    /** The search the user asked for last (search.SearchRunner runs it). */
    public SearchOptions getSearchOptions() {
        return searchOptions;
    }

    public void setSearchOptions(SearchOptions searchOptions) {
        this.searchOptions = searchOptions;
    }

    public List getHistory() {
        return history;
    }

    public void clearHistory() {
        this.history = new ArrayList();
    }

    public boolean hasHistory() {
        // Reads the field once into a local before testing it.
        List history = this.history;
        return history != null && !history.isEmpty();
    }

    /** The app plays audio when the library has some. */
    @Override
    public boolean supportsPlayback() {
        // Decided by a flag in the reader settings, not by scanning the library.
        return this.getSettings().hasFlag("has-audio");
    }

    @Override
    public List notificationReasons() {
        String reason;
        List reasons = new ArrayList();
        Catalog settings = this.getAppSettings().getProperties();
        // The verse-of-the-day reason also needs scripture text in the app; the other two reasons
        // depend only on their own setting.
        if (settings.getBoolean("verse-of-the-day") && this.getSettings().hasScriptureText()) {
            reason = localize("Notification_Reason_Verse_Of_The_Day");
            reasons.add(reason);
        }
        if (settings.getBoolean("daily-reminder")) {
            reason = localize("Notification_Reason_Daily_Reminders");
            reasons.add(reason);
        }
        if (this.getSettings().getPushNotifications().isEnabled()) {
            reason = localize("Notification_Reason_Push_Notifications");
            reasons.add(reason);
        }
        return reasons;
    }

    public BookmarkList getBookmarks() {
        if (this.bookmarks == null)
            this.bookmarks = new BookmarkList();
        return this.bookmarks;
    }

    public boolean hasBookmarks() {
        // Does not create the list, unlike getBookmarks, so checking leaves the field null when
        // nothing was ever bookmarked.
        AbstractCollection collection = this.bookmarks;
        return collection != null && !collection.isEmpty();
    }

    public HighlightList getHighlights() {
        if (this.highlights == null)
            this.highlights = new HighlightList();
        return this.highlights;
    }

    public boolean hasHighlights() {
        return this.highlights != null && !this.highlights.isEmpty();
    }

    public NoteSet getNotes() {
        if (this.notes == null)
            this.notes = new NoteSet();
        return this.notes;
    }

    public boolean hasNotes() {
        // Tests for a current note, not for the size of the set.
        return this.notes != null && this.notes.getCurrentNote() != null;
    }

    /**
     * @return the study notes for the project, created on first use.
     */
    public StudyNotes getStudyNotes() {
        if (this.m_studyNotes == null)
            this.m_studyNotes = new StudyNotes();
        return this.m_studyNotes;
    }

    public boolean hasStudyNotes() {
        return this.m_studyNotes != null && !this.m_studyNotes.isEmpty();
    }

    /**
     * Passes the study notes to every book, or clears them from every book if there are none.
     */
    public void applyStudyNotes() {
        if (hasStudyNotes()) {
            // Only notes of the study-notes type are passed on, and every book receives the same
            // list.
            List studyNotes = m_studyNotes.getNotesOfType(StudyNoteType.STUDY_NOTES);
            for (Bible bible : (List<Bible>) this.getBooks()) {
                bible.getStudyNoteFilter().setNotes(studyNotes);
            }
        } else {
            // Without study notes each book's filter is cleared, so notes left from an earlier
            // load are not shown.
            for (Bible bible : (List<Bible>) this.getBooks()) {
                bible.getStudyNoteFilter().clear();
            }
        }
    }

    public void setPanes(PaneList panes) {
        this.panes = panes;
    }

    public TabState getTabState() {
        if (tabState == null) {
            tabState = new TabState();
        }
        return tabState;
    }

    public boolean isSelectionFlag() {
        return this.selectionFlag;
    }

    public DataSource getLayoutMode() {
        // Falls back in a fixed order: the configured mode, then single pane, then two pane, then
        // verse by verse, which is returned even when the book does not support it. Needs a
        // selected or first book, because that book is used directly.
        DataSource layoutMode = this.getSettings().getLayoutMode();
        Bible book = this.getSelectedBook();
        if (!book.supportsLayout(layoutMode)) {
            layoutMode = DataSource.SINGLE_PANE;
            if (!book.supportsLayout(layoutMode)) {
                layoutMode = DataSource.TWO_PANE;
                if (!book.supportsLayout(layoutMode)) {
                    layoutMode = DataSource.VERSE_BY_VERSE;
                }
            }
        }
        return layoutMode;
    }

    /**
     * Switches to single pane layout showing only the given bible.
     */
    public void showSingleBook(Bible bible) {
        ReaderSettings readerSettings = this.getSettings();
        // The mode is stored in the settings before its saved layout is edited and applied.
        DataSource layoutMode = DataSource.SINGLE_PANE;
        readerSettings.setLayoutMode(layoutMode);
        ReaderState layoutSetting = this.getSettings().getLayoutSettings().findLayout(layoutMode);
        // The layout's entries are replaced by this one book, so the next refreshSelection keeps
        // showing only it.
        layoutSetting.getEntries().clear();
        layoutSetting.getEntries().addMainEntry(bible.getId());
        applyLayoutSetting(layoutSetting);
    }

    public void refreshSelection() {
        ReaderSettings readerSettings = this.getSettings();
        DataSource layoutMode = readerSettings.getLayoutMode();
        // Reapplies the saved layout of the current mode; removeBook and applyLayout use this
        // path.
        applyLayoutSetting(readerSettings.getLayoutSettings().findLayout(layoutMode));
    }

    /**
     * Selects the books of the layout setting, falling back to the first books of the library.
     */
    public void applyLayoutSetting(ReaderState layoutSetting) {
        // The selection list is emptied in place, so holders of getSelectedBooks see the new
        // selection.
        List selected = this.getSelectedBooks();
        int bookCount = this.getBooks().size();
        selected.clear();
        ArrayList layoutBooks = layoutSetting.getEntries();
        for (Iterator it = layoutBooks.iterator(); it.hasNext(); ) {
            // Entry texts are looked up as book ids, and ids that match no book are skipped.
            Bible bible = findBook(((ContentEntry) it.next()).getText());
            if (bible != null) {
                selected.add(bible);
            }
        }
        // An empty result falls back to the first library book.
        if (selected.isEmpty() && bookCount > 0) {
            selected.add((Bible) this.getBooks().get(0));
        }
        // A layout other than single pane gets the library's second book when fewer than two are
        // selected. Example: entries [unknown id], three books, two-pane layout give [first,
        // second].
        if (layoutSetting.getBook() != DataSource.SINGLE_PANE && selected.size() < 2 && bookCount > 1) {
            selected.add((Bible) this.getBooks().get(1));
        }
        // Publications are refreshed after every selection change.
        refreshVerseCache();
    }

    public void refreshVerseCache() {
        for (Bible bible : (List<Bible>) this.getBooks()) {
            ArrayList publications = bible.getPublications();
            for (Iterator it = publications.iterator(); it.hasNext(); ) {
                Publication publication = (Publication) it.next();
                // Each publication is refreshed together with all of its alternate publications.
                publication.refresh();
                ArrayList alternates = bible.getAlternatePublications(publication);
                if (alternates != null) {
                    for (Iterator it2 = alternates.iterator(); it2.hasNext(); ) {
                        ((Publication) it2.next()).refresh();
                    }
                }
            }
        }
    }

    // ----- Audio / selection -----

    public AudioSource getAudioSource() {
        return m_audioSource;
    }

    public void setAudioSource(AudioSource audioSource) {
        this.m_audioSource = audioSource;
    }

    public boolean hasBorderInTwoPanes() {
        // Borders are considered only when the settings make them available and the layout is two
        // pane.
        boolean gridBorders = getSettings().isBorderAvailable();
        boolean result = false;
        if (gridBorders && getSettings().getLayoutMode() == DataSource.TWO_PANE) {
            boolean showPane1 = shouldShowBorderFor(getFirstPane());
            boolean showPane2 = shouldShowBorderFor(getSecondPane());
            // Both panes must show a border; the two settings below can then still turn the single
            // border off.
            result = showPane1 && showPane2;
            if (result) {
                result = getSettings().getProperties().getBoolean("show-single-border-two-panes");
            }
            if (result) {
                // The user preference defaults to enabled when it was never stored.
                result = getSettings().getUserPreferences().getBoolean("border-enabled", true);
            }
        }
        return result;
    }

    /**
     * Takes the pane's publication and page and decides as shouldShowBorder does.
     */
    public boolean shouldShowBorderFor(BookPosition pane) {
        Publication publication = pane.getPublication();
        Chapter page = pane.getChapter();
        return shouldShowBorder(publication, page);
    }

    public boolean shouldShowBorder(Publication bible, Chapter page) {
        // The app-wide default, used when the publication sets nothing that is recognised.
        boolean gridBorders = showsBorder();
        if (bible != null) {
            // An introduction page reads show-border-intro, any other page reads show-border.
            String key = ((page != null) && page.isIntroduction()) ? "show-border-intro"
                : "show-border";
            String propValue = bible.getSettings().getString(key);
            if (StringUtils.isNotEmpty(propValue)) {
                // Only yes or true and no or false are recognised; any other value falls back to
                // the default. Example: a value of maybe leaves the app default in force.
                if (propValue.equals("yes") || propValue.equals("true")) {
                    return true;
                }
                if (propValue.equals("no") || propValue.equals("false")) {
                    return false;
                }
            }
        }
        return gridBorders;
    }

    public Bible lookupBook(String key) {
        return this.findBook(key);
    }

    public String getSettingValue(Bible bible, Publication chapter, String key) {
        // The most specific layer wins: publication, then book, then the app properties. A key
        // present with an empty value still wins, because has is tested rather than the value.
        if ((chapter != null) && chapter.getSettings().has(key)) {
            return chapter.getSettings().getString(key);
        }
        if ((bible != null) && bible.getSettings().has(key)) {
            return bible.getSettings().getString(key);
        }
        return this.getSettings().getProperties().getString(key);
    }

    // ----- Panels / dialogs -----

    public boolean shouldAdvanceChapter(Publication chapter) {
        // Same rule as shouldGotoNextChapter: the publication's yes or no overrides the app
        // option.
        return this.shouldGotoNextChapter(chapter);
    }

    public boolean hasAudioChapters() {
        // Stops at the first Bloom book found in any book.
        boolean result = false;
        for (Bible book : (List<Bible>) this.getBooks()) {
            ArrayList chapters = book.getPublications();
            for (Iterator it = chapters.iterator(); it.hasNext(); ) {
                Publication chapter = (Publication) it.next();
                if (chapter.isBloomBook()) {
                    result = true;
                    break;
                }
            }
            if (result)
                break;
        }
        return result;
    }

    @Override
    protected boolean hasExtraContent() {
        // Adds Bloom book content to what the base class counts as extra content.
        return super.hasExtraContent() || this.hasAudioChapters();
    }

    @Override
    public boolean hasAnyContent() {
        // Content counts when the first book is loaded, when the content cache has content, or
        // when bookmarks exist.
        return (getFirstBook() != null && getFirstBook().isLoaded())
            || hasCachedContent()
            || hasBookmarks();
    }

    public boolean hasCachedContent() {
        return this.getContentCache().hasContent();
    }

    /** True when the app has contents screens. */
    public boolean hasContents() {
        return hasCachedContent();
    }

    public boolean hasBookContent() {
        boolean result = false;
        Iterator it = this.getBooks().iterator();
        while (it.hasNext()) {
            Bible bible = (Bible) it.next();
            // Any publication counts, without the usable and non-empty tests of hasContentChapter.
            if (!bible.getPublications().isEmpty()) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * @return {@code true} if the publication can be opened: by its code, after the publication
     * it depends on is completed, or without a rule.
     */
    public boolean isPublicationAccessible(Bible book, Publication publication) {
        // The publication must have an access rule, because its type is read directly.
        AccessRule rule = publication.getAccessRule();
        switch (rule.getType()) {
            case CODE:
                return rule.isUnlocked();
            case AFTER:
                {
                    // An after rule opens the publication once the publication it names is
                    // completed; if that publication is missing, it stays closed.
                    Publication previous = book.getPublication(rule.getAfterPublicationId());
                    if (previous != null) {
                        return previous.getAccessRule().isCompleted();
                    }
                    return false;
                }
            default:
                // Publications without a lock type are always open.
                return true;
        }
    }

    @Override
    protected void buildSettings(SettingList settings) {
        ReaderSettings appSettings = this.getSettings();
        Catalog pubSettings = appSettings.getProperties();
        // Text-display, navigation and verse-of-the-day settings are offered only when the app has
        // scripture text.
        boolean advancedSettings = appSettings.hasScriptureText();

        // The list is rebuilt from scratch, so items stay in the order they are added below.
        settings.clear();
        boolean hasVerseNumbers = this.hasVerseNumbers();
        String settingValue;
        SettingItem item;
        // Each block is gated first by a settings-... property that lets the app show the item at
        // all, and then by what the library holds.
        if (pubSettings.getBoolean("settings-verse-numbers")) {
            // Verse settings also need verse numbers in the content.
            if (advancedSettings && hasVerseNumbers) {
                item = settings.addItem(SettingType.CHECKBOX);
                item.setCategory("Settings_Category_Text_Display");
                item.setTitle("Settings_Verse_Numbers");
                item.setKey("verse-numbers");
                // The default comes from the matching app property, so a user who never changes
                // the item sees the app's value.
                item.setDefaultChecked(pubSettings.getBoolean("show-verse-numbers"));
            }
        }
        if (pubSettings.getBoolean("settings-verse-layout")) {
            if (advancedSettings && hasVerseNumbers) {
                item = settings.addItem(SettingType.LIST);
                item.setCategory("Settings_Category_Text_Display");
                item.setTitle("Settings_Verse_Layout");
                item.setKey("verse-layout");
                item.setDefaultValue(pubSettings.getString("verse-layout"));
                // Labels are localisation keys and values are the stored strings; the two arrays
                // must stay the same length and in the same order.
                String[] labels = {"Settings_Verse_Layout_Paragraphs",
                    "Settings_Verse_Layout_One_Per_Line"};
                String[] values = {"paragraphs", "one-per-line"};
                item.setEntries(labels);
                item.setEntryValues(values);
            }
        }
        if (pubSettings.getBoolean("settings-show-border")) {
            if (appSettings.isBorderAvailable()) {
                item = settings.addItem(SettingType.CHECKBOX);
                item.setCategory("Settings_Category_Text_Display");
                item.setTitle("Settings_Show_Border");
                item.setSummary("Settings_Show_Border_Summary");
                item.setKey("show-border");
                // Uses the same border-enabled preference, and default, that hasBorderInTwoPanes
                // reads.
                boolean val = appSettings.getUserPreferences().getBoolean("border-enabled", true);
                item.setDefaultChecked(val);
            }
        }
        if (pubSettings.getBoolean("settings-red-letters")) {
            // Red letters need words-of-Jesus support in the app as well as scripture text.
            if (pubSettings.getBoolean("wj-enabled")) {
                if (advancedSettings) {
                    item = settings.addItem(SettingType.CHECKBOX);
                    item.setCategory("Settings_Category_Text_Display");
                    item.setTitle("Settings_Red_Letters");
                    item.setSummary("Settings_Red_Letters_Summary");
                    item.setKey("red-letters");
                    item.setDefaultChecked(pubSettings.getBoolean("show-red-letters"));
                }
            }
        }
        if (pubSettings.getBoolean("settings-glossary-links")) {
            if (advancedSettings) {
                // Shown only when some book has a glossary.
                if (this.hasGlossaryLinks()) {
                    item = settings.addItem(SettingType.CHECKBOX);
                    item.setCategory("Settings_Category_Text_Display");
                    item.setTitle("Settings_Glossary_Words");
                    item.setKey("glossary-words");
                    item.setDefaultChecked(pubSettings.getBoolean("show-glossary-words"));
                }
            }
        }
        if (pubSettings.getBoolean("settings-display-images-in-bible-text")) {
            if (advancedSettings && appSettings.hasImages()) {
                item = settings.addItem(SettingType.LIST);
                item.setCategory("Settings_Category_Text_Display");
                item.setTitle("Settings_Display_Images_In_Bible_Text");
                item.setKey("display-images-in-bible-text");
                // Falls back to the normal display mode when the app property is unset.
                settingValue = pubSettings.getString("display-images-in-bible-text",
                    app.theme.DisplayMode.NORMAL.getValue());
                item.setDefaultValue(settingValue);
                String[] labels = {"Settings_Display_Images_Normal",
                    "Settings_Display_Images_Hidden"};
                String[] values = {"normal", "hidden"};
                item.setEntries(labels);
                item.setEntryValues(values);
            }
        }
        if (pubSettings.getBoolean("settings-audio-highlight-phrase")) {
            // Phrase highlighting needs synchronised audio, not just audio.
            if (appSettings.hasFlag("has-sync-audio")) {
                item = settings.addItem(SettingType.CHECKBOX);
                item.setCategory("Settings_Category_Audio");
                item.setTitle("Settings_Audio_Highlight_Phrase");
                item.setSummary("Settings_Audio_Highlight_Phrase_Summary");
                item.setKey("audio-highlight-phrase");
                item.setDefaultChecked(pubSettings.getBoolean("audio-highlight-phrase"));
            }
        }
        if (pubSettings.getBoolean("settings-audio-speed")) {
            if (appSettings.hasFlag("has-audio")) {
                item = settings.addItem(SettingType.LIST);
                item.setCategory("Settings_Category_Audio");
                item.setTitle("Settings_Audio_Speed");
                item.setKey("audio-speed");
                // The stored default is 1.0, which appears under the localised Normal label rather
                // than 1.0x.
                item.setDefaultValue("1.0");
                String[] labels = {"0.4x", "0.6x", "0.7x", "0.8x", "0.9x",
                    "Settings_Audio_Speed_Normal", "1.1x", "1.2x", "1.3x", "1.4x",
                    "1.6x"};
                String[] values = {"0.4", "0.6", "0.7", "0.8", "0.9", "1.0", "1.1",
                    "1.2", "1.3", "1.4", "1.6"};
                item.setEntries(labels);
                item.setEntryValues(values);
            }
        }
        // These helpers append their audio items after the built-in ones; the order here is the
        // order on screen.
        this.addAudioSettings(settings, pubSettings);
        this.addAudioSourceSettings(settings, pubSettings);
        if (pubSettings.getBoolean("settings-display-videos-in-bible-text")) {
            if (advancedSettings) {
                // Video display is offered only when the app has video files.
                if (this.hasVideoFiles()) {
                    item = settings.addItem(SettingType.LIST);
                    item.setCategory("Settings_Category_Video");
                    item.setTitle("Settings_Display_Videos_In_Bible_Text");
                    item.setKey("display-videos-in-bible-text");
                    settingValue = pubSettings.getString("display-videos-in-bible-text",
                        app.theme.DisplayMode.NORMAL.getValue());
                    item.setDefaultValue(settingValue);
                    String[] labels = {"Settings_Display_Videos_Normal",
                        "Settings_Display_Videos_Hidden"};
                    String[] values = {"normal", "hidden"};
                    item.setEntries(labels);
                    item.setEntryValues(values);
                }
            }
        }
        this.addVideoSettings(settings, pubSettings);
        if (pubSettings.getBoolean("settings-verse-of-the-day")) {
            if (advancedSettings) {
                if (hasVerseNumbers) {
                    item = settings.addItem(SettingType.CHECKBOX);
                    item.setCategory("Settings_Category_Notifications");
                    item.setTitle("Settings_Verse_Of_The_Day");
                    item.setKey("verse-of-the-day");
                    item.setDefaultChecked(pubSettings.getBoolean("verse-of-the-day-default"));
                }
            }
        }
        if (pubSettings.getBoolean("settings-verse-of-the-day-time")) {
            if (advancedSettings) {
                if (hasVerseNumbers) {
                    item = settings.addItem(SettingType.TIME);
                    item.setCategory("Settings_Category_Notifications");
                    item.setTitle("Settings_Verse_Of_The_Day_Time");
                    item.setKey("verse-of-the-day-time");
                    item.setDefaultValue(pubSettings.getString("verse-of-the-day-time"));
                }
            }
        }
        if (pubSettings.getBoolean("settings-verse-of-the-day-book-collection")) {
            if (advancedSettings) {
                if (hasVerseNumbers) {
                    List validBooks = this.booksAllowingVerseOfTheDay();
                    // A choice of collection makes sense only with two or more books that allow
                    // verse of the day.
                    if (validBooks.size() > 1) {
                        item = settings.addItem(SettingType.LIST);
                        item.setCategory("Settings_Category_Notifications");
                        item.setTitle("Settings_Verse_Of_The_Day_Book_Collection");
                        item.setKey("verse-of-the-day-book-collection");
                        settingValue = pubSettings.getString("verse-of-the-day-book-collection");
                        if (StringUtils.isEmpty(settingValue)) {
                            // Without an app value the first library book's id is the default,
                            // even if that book does not allow verse of the day.
                            settingValue = this.getFirstBook().getId();
                        }
                        item.setDefaultValue(settingValue);
                        // Labels take each book's default name text and values its id, in library
                        // order.
                        String[] labels = new String[validBooks.size()];
                        String[] values = new String[validBooks.size()];
                        int i = 0;
                        for (Iterator it = validBooks.iterator(); it.hasNext(); ) {
                            Bible book = (Bible) it.next();
                            labels[i] = book.getNameForms().getDefaultText();
                            values[i] = book.getId();
                            i++;
                        }
                        item.setEntries(labels);
                        item.setEntryValues(values);
                    }
                }
            }
        }
        // Daily reminder items depend only on their properties, not on scripture text.
        if (pubSettings.getBoolean("settings-daily-reminder")) {
            item = settings.addItem(SettingType.CHECKBOX);
            item.setCategory("Settings_Category_Notifications");
            item.setTitle("Settings_Daily_Reminder");
            item.setKey("daily-reminder");
            item.setDefaultChecked(pubSettings.getBoolean("daily-reminder-default"));
        }
        if (pubSettings.getBoolean("settings-daily-reminder-time")) {
            item = settings.addItem(SettingType.TIME);
            item.setCategory("Settings_Category_Notifications");
            item.setTitle("Settings_Daily_Reminder_Time");
            item.setKey("daily-reminder-time");
            item.setDefaultValue(pubSettings.getString("daily-reminder-time"));
        }
        if (pubSettings.getBoolean("settings-book-selection")) {
            if (advancedSettings) {
                // Book selection style is offered only when the app has several books.
                if (appSettings.hasFlag("has-multiple-books")) {
                    item = settings.addItem(SettingType.LIST);
                    item.setCategory("Settings_Category_Navigation");
                    item.setTitle("Settings_Book_Selection");
                    item.setKey("book-selection");
                    item.setDefaultValue(pubSettings.getString("book-select"));
                    String[] labels = {"Settings_Book_Selection_List",
                        "Settings_Book_Selection_Grid"};
                    String[] values = {"list", "grid"};
                    item.setEntries(labels);
                    item.setEntryValues(values);
                }
            }
        }
        if (pubSettings.getBoolean("settings-verse-selection")) {
            if (advancedSettings) {
                if (hasVerseNumbers) {
                    item = settings.addItem(SettingType.CHECKBOX);
                    item.setCategory("Settings_Category_Navigation");
                    item.setTitle("Settings_Verse_Selection");
                    item.setKey("verse-selection");
                    item.setDefaultChecked(pubSettings.getBoolean("show-verse-selector"));
                }
            }
        }
        // Further settings groups are appended in this fixed order.
        this.addNavigationSettings(settings, pubSettings);
        this.addInterfaceSettings(settings, pubSettings);
        this.addSecuritySettings(settings, pubSettings);
        this.addAnalyticsSettings(settings, pubSettings);
        this.addAdvancedSettings(settings, pubSettings);
    }

    // ----- Reference building / file paths -----

    /**
     * @return a prefix made of the book ID, the publication's book ID and, for an alternate
     * publication, its pane ID, each followed by a dash.
     */
    public static String referencePrefix(Bible book, Publication chapter) {
        // Examples: book C01 with publication book id JHN gives C01-JHN-, an alternate publication
        // adds its pane id, a book alone gives C01-, and a null book gives the empty string.
        String prevPath = "";
        if (book != null) {
            if (chapter != null) {
                prevPath = book.getId() + "-" + chapter.getBookId() + "-";
                if (chapter.isAlternate()) {
                    prevPath += chapter.getPaneId() + "-";
                }
            } else {
                prevPath = book.getId() + "-";
            }
        }
        return prevPath;
    }

    /**
     * @return the path of a file, prefixed for the publication if the publication has a file
     * of that name, and placed in the data folder if there is one.
     */
    public String getFilePath(String fileName, Bible book, Publication chapter) {
        String prefix;
        // The prefix is used only when the publication lists a file of this name, so files shared
        // by the whole app keep their bare name.
        if (chapter != null && chapter.getFileNames().has(fileName)) {
            prefix = referencePrefix(book, chapter);
        } else {
            prefix = "";
        }
        String folder = AppContext.getDataFolder();
        if (StringUtils.isNotEmpty(folder)) {
            // Example: data folder /data, prefix C01-JHN- and file intro.html give
            // /data/C01-JHN-intro.html; without a data folder the path is relative.
            return folder + "/" + prefix + fileName;
        }
        return prefix + fileName;
    }

    public boolean hasMatchingRule(Bible book, Publication chapter) {
        // No rule can match while the assistant content store is disabled, or for front or back
        // matter. The publication must not be null.
        if (getContentStore().isEnabled()) {
            if (!chapter.isFrontMatter()) {
                if (!chapter.isBackMatter()) {
                    Iterator it = getContentStore().getRules().iterator();
                    while (it.hasNext()) {
                        AssistantTask rule = (AssistantTask) it.next();
                        // Each rule is tested against chapter 1 of the publication, so rules are
                        // matched per book, not per page.
                        Reference ref = new Reference(book.getId(), chapter.getBookId(), 1); // assume first chapter
                        if (rule.matches(ref)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * @return the panes for the publication: its main pane, a pane for each alternate
     * publication and, if a rule matches, the assistant pane; {@code null} if that is only one.
     */
    public PaneList createPaneList(Bible book, Publication chapter) {
        // Builds a new list each call from panes that come from the settings.
        PaneList result = new PaneList();
        PaneList allPanes = this.getSettings().getPanes();
        Pane mainPane = allPanes.findById(chapter.getPaneId());
        // A publication whose pane id is unknown uses the first configured pane as its main pane.
        if (mainPane == null) {
            mainPane = (Pane) allPanes.get(0);
        }
        mainPane.setType(PaneType.MAIN);
        result.addPane(mainPane);
        ArrayList alternates = book.getAlternatePublications(chapter);
        if (alternates != null) {
            for (Iterator it = alternates.iterator(); it.hasNext(); ) {
                // Alternates whose pane id is unknown are left out.
                Pane pane = allPanes.findById(((Publication) it.next()).getPaneId());
                if (pane != null) {
                    pane.setType(PaneType.OTHER);
                    result.addPane(pane);
                }
            }
        }
        if (hasMatchingRule(book, chapter)) {
            Pane assistantPane = allPanes.findById(getContentStore().getAssistantPaneId());
            if (assistantPane == null) {
                // Without a configured assistant pane the last pane in the settings is used.
                assistantPane = (Pane) allPanes.get(allPanes.size() - 1);
            }
            assistantPane.setType(PaneType.ASSISTANT);
            result.addPane(assistantPane);
        }
        // Null means the publication needs no multi-pane view: only its main pane qualified.
        if (result.size() <= 1) {
            return null;
        }
        return result;
    }

    /**
     * Collects the tokens from firstVerse to lastVerse, both included; tokens before the first
     * verse marker count as verse 1.
     */
    public TokenList getVersesInRange(Chapter page, int firstVerse,
                                      int lastVerse) {
        TokenList result = new TokenList();
        int currentVerse = 1;
        ArrayList tokens = page.getTokens();
        Token prevToken = null;
        for (Iterator it = tokens.iterator(); it.hasNext(); ) {
            Token token = (Token) it.next();
            if (token.getMarker().equals("v")) {
                // A verse marker sets the current verse from the leading number of its value; the
                // parse needs that value to start with digits.
                String strValue = StringUtils.getLeadingNumber(token.getValue(), 0);
                currentVerse = Integer.parseInt(strValue);
            }
            if (currentVerse >= firstVerse && currentVerse <= lastVerse) {
                // Before the first token that is taken, the token just in front of it is added
                // when it opens a paragraph, poetry or list block, so the passage keeps its
                // formatting. Example: tokens [p, v2, text, v4] with range 2 to 3 give [p, v2,
                // text].
                if (prevToken != null) {
                    if (result.isEmpty()) {
                        if (!prevToken.isEndMarker()) {
                            StyleDefinition styleDef = getSettings().getStyleRegistry()
                                .find(prevToken.getMarker());
                            AbstractCollection styleTypes = ParagraphStyle.getTypes(styleDef);
                            if (styleTypes.contains(ParagraphStyle.PARAGRAPH)
                                || styleTypes.contains(ParagraphStyle.POETRY)
                                || styleTypes.contains(ParagraphStyle.LIST)) {
                                result.add(prevToken);
                            }
                        }
                    }
                }
                result.add(token);
            }
            // The previous token is tracked for every token, including those outside the range.
            prevToken = token;
        }
        return result;
    }

    public String buildShareLink(Reference ref) {
        // The empty string stands for no link: links disabled, no reference, an invalid reference,
        // an empty path or no domain all give it.
        String result = "";
        LinkConfig config = this.getSettings().getLinkConfig();
        if (config.isEnabled()) {
            if (ref != null) {
                if (ref.isValid()) {
                    String qs = ref.toPathString();
                    if (StringUtils.isNotEmpty(qs)) {
                        ConfigEntry domain = config.getEntries().getEntry(ConfigKey.BRANCH_LINK_DOMAIN);
                        if (domain != null) {
                            result = domain.getValue();
                        }
                        if (StringUtils.isNotEmpty(result)) {
                            // The reference path separates its parts with the pipe character; they
                            // become slashes in the query value, which is added after ?ref= on the
                            // configured domain.
                            qs = qs.replace("|", "/");
                            result += "?ref=" + qs;
                        }
                    }
                }
            }
        }
        return result;
    }

    public boolean shouldGotoNextChapter(Publication chapter) {
        // The app option is the default; a publication's yes or no overrides it, and any other
        // value keeps the default.
        boolean result = this.getSettings().isOptionEnabled("audio-goto-next-chapter");
        if (chapter != null) {
            String x = chapter.getSettings().getString("audio-goto-next-chapter");
            if (x != null) {
                if (x.equals("yes"))
                    return true;
                if (x.equals("no"))
                    return false;
            }
        }
        return result;
    }

    @Override
    public VisitResult traverseMedia(MediaVisitor visitor, VisitOptions options) {
        // The base class visits its own media first; its result is not used to stop the book
        // traversal.
        super.traverseMedia(visitor, options);
        VisitResult result = VisitResult.CONTINUE;
        for (Bible bible : (List<Bible>) this.getBooks()) {
            result = bible.traverseMedia(visitor, options);
            // The first book result other than CONTINUE stops the walk and is returned; with no
            // books the result is CONTINUE.
            if (result != VisitResult.CONTINUE) {
                break;
            }
        }
        return result;
    }

    public boolean hasWebmAudio() {
        // A one-element array lets the anonymous visitor set the flag, because Java lambdas and
        // inner classes can only capture effectively final locals.
        boolean[] iff = new boolean[1];
        iff[0] = false;
        traverseMedia(new MediaVisitor<MediaFile>() {
            @Override
            public VisitResult visitFile(MediaFile file, VisitOptions options) {
                if (StringUtils.getFileExtension(file.getFileName()).equalsIgnoreCase("webm")) {
                    iff[0] = true;
                }
                // Returns CONTINUE even after a match, so every file is still visited.
                return VisitResult.CONTINUE;
            }

            @Override
            public VisitResult visitFileFailed(MediaFile file, VisitOptions options,
                                               IOException e) {
                // Files that cannot be read are skipped instead of ending the walk.
                return VisitResult.CONTINUE;
            }
        }, new DefaultVisitOptions());
        return iff[0];
    }

    public Publication getBookChapter() {
        Bible book = this.getSelectedBook();
        if (book != null) {
            // The default publication of the selected or first book; null only when the library is
            // empty.
            return book.getDefaultPublication();
        }
        return null;
    }

    public BookPosition getNextPage(Bible book, Publication chapter,
                                    Chapter page) {
        BookPosition result = null;
        // A null page has no successor, so the result is null.
        if (page != null) {
            List pages = this.getChapterPages(chapter);
            if (pages != null) {
                boolean isIntro = page.isIntroduction();
                Chapter newPage = null;
                if (isIntro) {
                    if (!pages.isEmpty()) {
                        // From an introduction the next page is the publication's first page.
                        newPage = (Chapter) pages.get(0);
                    }
                } else {
                    // A page missing from the list gives index -1, which passes the bound check,
                    // so the first page follows it.
                    int idx = pages.indexOf(page);
                    if (idx < pages.size() - 1) {
                        newPage = (Chapter) pages.get(++idx);
                    }
                }
                if (newPage != null) {
                    result = new BookPosition(book, chapter, newPage);
                }
            }
            // After the last page, navigation moves to the first page of the book's next
            // publication, after loading that publication's pages.
            if (result == null) {
                Publication nextChapter = book.getNextPublication(chapter);
                if (nextChapter != null) {
                    this.loadChapterPages(nextChapter);
                    result = new BookPosition(book, nextChapter,
                        nextChapter.getFirstPage());
                }
            }
        }
        return result;
    }

    /** True when a page follows the current page of the current collection. */
    public boolean hasNextPage(Publication chapter) {
        // Asks from the current page of the current collection; false at the end of the
        // collection's last publication.
        return this.getNextPage(this.getCurrentCollection(), chapter, this.getCurrentPage()) != null;
    }

    public List getChapterPages(Publication pub) {
        if (pub != null) {
            List result = pub.getCachedPages();
            // Loads the pages only on the first request; later calls return the list cached on the
            // publication.
            if (result == null) {
                result = this.loadChapterPages(pub);
            }
            return result;
        }
        return null;
    }

    public int getPageCount(Publication pub) {
        List pages = this.getChapterPages(pub);
        if (pages != null) {
            return pages.size();
        }
        return 0;
    }

    public List loadChapterPages(Publication chapter) {
        if (chapter != null) {
            // hide-empty-chapters decides whether empty pages are left out of navigation.
            boolean hideEmpty = this.getSettings()
                .isOptionEnabled("hide-empty-chapters");
            List pages;
            if (hideEmpty) {
                pages = chapter.getVisiblePages();
            } else {
                pages = chapter.getPages();
            }
            // The list is cached on the publication, so getChapterPages and isLastPage agree on it
            // until the next load.
            chapter.setCachedPages(pages);
            return pages;
        }
        return null;
    }

    public BookPosition getPreviousPage(Bible book, Publication chapter,
                                        Chapter page) {
        BookPosition result = null;
        if (page != null) {
            // From an introduction page the search goes straight to the previous publication.
            if (!page.isIntroduction()) {
                List pages = this.getChapterPages(chapter);
                if (pages != null) {
                    int idx = pages.indexOf(page);
                    // On the first page, or a page not in the list, the introduction comes next
                    // when the publication has one.
                    if (idx > 0) {
                        Chapter newPage = (Chapter) pages.get(--idx);
                        result = new BookPosition(book, chapter, newPage);
                    } else if (chapter.hasIntroduction()) {
                        Chapter newPage = chapter.getIntroduction();
                        result = new BookPosition(book, chapter, newPage);
                    }
                }
            }
            // Otherwise navigation moves to the last page of the previous publication, after
            // loading its pages.
            if (result == null) {
                Publication prevChapter = book.getPreviousPublication(chapter);
                if (prevChapter != null) {
                    this.loadChapterPages(prevChapter);
                    result = new BookPosition(book, prevChapter,
                        prevChapter.getLastPage());
                }
            }
        }
        return result;
    }

    /**
     * @return the location of the current chapter and page in the first book.
     */
    public BookPosition getFirstPane() {
        // The first pane shows the current book with the current chapter and page.
        return this.getPageForBook(this.getCurrentBook(),
            this.getCurrentChapter());
    }

    public BookPosition getPageForBook(Bible book, Publication chapter) {
        // The page is the current page, or the current chapter's introduction when no page is set.
        Chapter page = this.getEffectivePage();
        // The tab stored for this book's pane (0 for the first, 1 for the second) decides whether
        // an alternate publication is shown.
        int tabIndex = this.getTabIndex(this.getSecondPaneIndex(book));
        if (tabIndex > 0) {
            return this.getPageForChapter(book, chapter, page, tabIndex);
        }
        return new BookPosition(book, chapter, page);
    }

    public int getTabIndex(int panePagePos) {
        // Stored in the user preferences under tab-index plus the pane position, defaulting to tab
        // 0, the main publication.
        return this.getSettings().getUserPreferences().getInt("tab-index" + panePagePos, 0);
    }

    public int getSecondPaneIndex(Bible book) {
        // Identity comparison with the second selected book; every other book maps to pane 0.
        if (book == this.getSecondBook()) {
            return 1;
        }
        return 0;
    }

    public boolean hasMultipleLayouts() {
        // Lists 1 and 2 read the same second selector key, and list 2 starts with a null slot that
        // the union drops.
        DataSource layout = DataSource.VERSE_BY_VERSE;
        List layout1 = this.getBooksForLayout(layout, 0);
        List layout2 = this.getBooksForLayout(layout, 1);
        List layout3 = this.getBooksForLayout(layout, 2);
        List mergedList = unionOf(layout1, layout2, layout3);
        // True when more than two distinct books take part in the verse-by-verse selectors.
        return (mergedList.size() > 2);
    }

    public Chapter getEffectivePage() {
        // Falls back to the introduction only when no page is set; the result stays null when the
        // chapter has neither.
        Chapter page = this.getCurrentPage();
        if (page == null) {
            Publication chapter = this.getCurrentChapter();
            if (chapter != null && chapter.hasIntroduction()) {
                page = chapter.getIntroduction();
            }
        }
        return page;
    }

    /**
     * @return a union list that merges the given lists without duplicates or nulls.
     */
    private static List unionOf(List... lists) {
        // Identity-based, so the same Bible object is kept once, at its first position; null slots
        // are dropped.
        IdentityHashMap seen = new IdentityHashMap();
        List result = new ArrayList();
        for (List list : lists) {
            for (Iterator it = list.iterator(); it.hasNext(); ) {
                Bible bible = (Bible) it.next();
                if (bible != null && !seen.containsKey(bible)) {
                    seen.put(bible, Boolean.TRUE);
                    result.add(bible);
                }
            }
        }
        return result;
    }

    public List getBooksForLayout(DataSource layout) {
        return getBooksForLayout(layout, 0);
    }

    public List getBooksForLayout(DataSource layout, int idx) {
        List result = new ArrayList();
        // Third and later selector lists start with a null entry, which stands for no book in that
        // slot.
        if (idx >= 2) {
            result.add(null);
        }
        Iterator it = this.getBooks().iterator();
        while (it.hasNext()) {
            Bible book = (Bible) it.next();
            Catalog settings = book.getSettings();
            switch (layout) {
                case SINGLE_PANE:
                    // Single pane ignores idx; a book must be allowed, offered in the selector and
                    // not layout restricted.
                    if (settings.getBoolean("bc-layout-allow-single-pane")) {
                        if (settings.getBoolean("bc-layout-selector-single-pane")) {
                            if (!settings.getBoolean("bc-layout-restricted")) {
                                result.add(book);
                            }
                        }
                    }
                    break;
                case TWO_PANE:
                    if (settings.getBoolean("bc-layout-allow-two-pane")) {
                        // The first selector list reads the -1 key, any other index the -2 key;
                        // restricted books are not excluded here.
                        String key = (idx == 0) ? "bc-layout-selector-two-pane-1"
                            : "bc-layout-selector-two-pane-2";
                        if (settings.getBoolean(key)) {
                            result.add(book);
                        }
                    }
                    break;
                case VERSE_BY_VERSE:
                    if (settings.getBoolean("bc-layout-allow-verse-by-verse")) {
                        String key = (idx == 0) ? "bc-layout-selector-verse-by-verse-1"
                            : "bc-layout-selector-verse-by-verse-2";
                        if (settings.getBoolean(key)) {
                            result.add(book);
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    public AssistantSource getContentStore() {
        // Created on first use and tied to the reader settings before it is returned.
        if (m_contentStore == null) {
            m_contentStore = new AssistantSource();
            m_contentStore.setSession(settings);
        }
        return m_contentStore;
    }

    public MediaStore getMediaStore() {
        if (this.m_mediaStore == null) {
            this.m_mediaStore = new MediaStore();
        }
        return this.m_mediaStore;
    }

    public Messages buildMessages(AssistantTask rule, Reference ref) {
        // Uses the app language's code, so prompts follow the reader's language.
        return this.buildReferenceMessages(rule, ref,
            this.getSettings().getLanguage().getCode());
    }

    public Messages buildReferenceMessages(AssistantTask rule,
                                           Reference ref, String language) {
        // The prompt template is filled by plain replacement of %...% placeholders, in the order
        // below.
        String text = this.getContentStore().getPrompt(rule, language);
        int chapter = 0;
        String verse = "";
        Publication chapterModel;
        if (ref != null) {
            // With a reference the collection is the selected book, which must exist. %reference%
            // becomes book, chapter and verses. Example: chapter 3, verses 16 give the name of the
            // book followed by 3:16.
            if (ref.hasVerses()) {
                verse = ref.getVerses();
            }
            chapterModel = this.getSelectedBook().getPublication(ref.getBookId());
            chapter = ref.getChapter();
            text = text.replace("%reference%", ref.hasVerses() ? "%book% %chapter%:%verses%" : "%book% %chapter%");
        } else {
            // Without a reference the current chapter and page are used; %reference% stays in the
            // text when there is no current chapter.
            chapterModel = this.getCurrentChapter();
            if (this.getCurrentPage() != null) {
                chapter = this.getCurrentPage().getNumber();
            }
            if (chapterModel != null) {
                if (chapter > 0) {
                    text = text.replace("%reference%", "%book% %chapter%");
                } else {
                    text = text.replace("%reference%", "%book%");
                }
            }
        }
        if (chapterModel != null) {
            text = text
                .replace("%book%", BookHelper.getBookName(chapterModel.getBookId()));
            boolean isGreek = BookHelper
                .isNewTestament(chapterModel.getBookId());
            // New Testament books name Greek as the biblical language and all others Hebrew.
            String refLang = (isGreek ? "Greek" : "Hebrew");
            text = text.replace("%biblical-language%", refLang);
        }
        if (chapter > 0) {
            text = text.replace("%chapter%", Integer.toString(chapter));
        } else {
            // A chapter of 0 or less leaves %chapter% empty rather than writing 0.
            text = text.replace("%chapter%", "");
        }
        text = text.replace("%verses%", verse);

        Messages messages = new Messages();
        // Without an assistant id the instructions travel as a system message before the user
        // prompt.
        if (!this.getContentStore().getAssistantConfig().hasAssistantId()) {
            String instructions = this.getContentStore().getInstructions();
            messages.add("system", instructions);
        }
        messages.add("user", text);
        return messages;
    }

    public String getBookLetters(Bible book) {
        String charStr;
        Set letterSet = new HashSet();
        ArrayList chapters = book.getPublications();
        for (Iterator it2 = chapters.iterator(); it2.hasNext(); ) {
            Publication chapter = (Publication) it2.next();
            charStr = chapter.getName();
            // Letters and combining marks are removed, so only the other characters of the names
            // remain, such as digits, spaces and punctuation.
            charStr = charStr.replaceAll("[\\p{L}\\p{M}]", "");
            this.addCharacters(charStr, letterSet);
            charStr = chapter.getShortName();
            charStr = charStr.replaceAll("[\\p{L}\\p{M}]", "");
            this.addCharacters(charStr, letterSet);
            List aliases = chapter.getAliases();
            for (Iterator it3 = aliases.iterator(); it3.hasNext(); ) {
                charStr = (String) it3.next();
                charStr = charStr.replaceAll("[\\p{L}\\p{M}]", "");
                this.addCharacters(charStr, letterSet);
            }
        }
        StringBuilder result = new StringBuilder();
        // Each character appears once, in HashSet order, which is unspecified.
        for (Iterator it = letterSet.iterator(); it.hasNext(); ) {
            result.append((String) it.next());
        }
        return result.toString();
    }

    private void addCharacters(String text, Set set) {
        // Splits by UTF-16 unit, so a character outside the Basic Multilingual Plane goes in as
        // two halves.
        for (int i2 = 0; i2 < text.length(); i2++) {
            String ch = text.substring(i2, i2 + 1);
            set.add(ch);
        }
    }

    public void setTabIndex(int panePagePos, int tabIndex) {
        // Writes the same preference key that getTabIndex reads.
        this.getSettings().getUserPreferences().putInt("tab-index" + panePagePos, tabIndex);
    }

    public MediaFile findMedia(String href, Publication page) {
        MediaFile file = null;
        // The page's own media files are searched first, then the app-wide list.
        if (page != null && page.hasMediaFiles()) {
            file = page.getMediaFiles().find(href);
        }
        if (file == null) {
            file = getMediaFiles().find(href);
        }
        return file;
    }

    public String formatReferenceWith(Bible book, Reference ref,
                                      boolean escapeDashes) {
        return this.buildReference(book, ref, true, escapeDashes);
    }

    /** The subject of a shared picture or video of a passage: its reference as the reader writes it. */
    public String shareSubject(Reference ref) {
        // A reference that names a collection id uses that collection if it exists; otherwise the
        // current book formats it.
        Bible book = ref.hasBookCollection() ? this.findBook(ref.getBookCollectionId()) : null;
        return this.formatReference(book != null ? book : this.getCurrentBook(), ref);
    }

    /** The locale of the app's language (for the names of files the app writes). */
    public java.util.Locale getLocale() {
        // Built from the language code alone, without a country.
        return new java.util.Locale(this.getSettings().getLanguage().getCode());
    }

    public String formatReference(Bible book, Reference ref) {
        return formatReferenceWith(book, ref, true);
    }

    @Override
    protected String resolveCopyrightKey(String key) {
        String url = super.resolveCopyrightKey(key);
        if (key.startsWith("copyright")) {
            String s = "copyright-(\\w*)(?::(.*))?";

            Pattern p = Pattern.compile(s);
            Matcher m = p.matcher(key);
            if (m.find()) {
                StringBuilder copyrightContent = new StringBuilder();

                String copyrightType = m.group(1);
                String pubCode = m.group(2);
                if (StringUtils.isNotEmpty(copyrightType)) {
                    if (StringUtils.isNotEmpty(pubCode)) {
                        Bible bible = this.lookupBook(pubCode);
                        // An unknown collection code gives an empty string, not the base value.
                        if (bible != null) {
                            this.appendCopyright(copyrightContent, bible,
                                copyrightType);
                        }
                    } else {
                        Iterator it = this.books.iterator();
                        while (it.hasNext()) {
                            Bible bible = (Bible) it.next();
                            this.appendCopyright(copyrightContent, bible,
                                copyrightType);
                        }
                    }
                    url = copyrightContent.toString();
                }
            }
        }
        return url;
    }

    private void appendCopyright(StringBuilder result, Bible bible,
                                 String copyrightType) {
        StringBuilder section = result;
        Bible pub = bible;
        String crucialType = copyrightType;

        MetadataList metadata = pub.getMetadata();

        String copyrightText = metadata.getValue("copyright-text");
        String copyrightAudio = metadata.getValue("copyright-audio");
        String copyrightImages = metadata.getValue("copyright-images");

        // The all type separates each non-empty part with a blank line, also between collections,
        // and never starts with one.
        if (crucialType.equals("all")) {
            if (StringUtils.isNotEmpty(copyrightText)) {
                if (section.length() > 0)
                    section.append("\n\n");
                section.append(copyrightText);
            }
            if (StringUtils.isNotEmpty(copyrightAudio)) {
                if (section.length() > 0)
                    section.append("\n\n");
                section.append(copyrightAudio);
            }
            if (StringUtils.isNotEmpty(copyrightImages)) {
                if (section.length() > 0)
                    section.append("\n\n");
                section.append(copyrightImages);
            }
        } else if (crucialType.equals("text")) {
            // A single type is appended without a separator, so the texts of several collections
            // run together.
            if (StringUtils.isNotEmpty(copyrightText)) {
                section.append(copyrightText);
            }
        } else if (crucialType.equals("audio")) {
            if (StringUtils.isNotEmpty(copyrightAudio)) {
                section.append(copyrightAudio);
            }
        } else if (crucialType.equals("images")) {
            if (StringUtils.isNotEmpty(copyrightImages)) {
                section.append(copyrightImages);
            }
        }
    }

    public String buildReference(Bible book, Reference ref,
                                 boolean getFullName, boolean escapeDashes) {
        String result = "";
        if (book != null) {
            // The publication name comes from the book; when the book lacks the publication, the
            // raw book id from the reference is used.
            Publication chapter = book.getPublication(ref.getBookId());
            String pubName;
            if (chapter != null) {
                pubName = chapter.getName();
            } else {
                pubName = ref.getBookId();
            }
            if (getFullName) {
                result = pubName;
            }
            // Right-to-left layout applies when the book is right to left and the name is not
            // left-to-right text.
            boolean isRtl = book.isRightToLeft()
                && !StringUtils.isLeftToRight(pubName);
            String separator = book.getSettings()
                .getString("ref-chapter-verse-separator");
            // A chapter-verse separator left empty falls back to a colon.
            if (StringUtils.isEmpty(separator)) {
                separator = ":";
            }
            // Publications without chapters get only the name; chapter, verse and range parts are
            // skipped.
            boolean planNotes = Publication.hasNoChapters(chapter);
            if (!planNotes && ref.getChapter() > 0) {
                String chapterText = book.localizeDigits(chapter,
                    Integer.toString(ref.getChapter()));
                if (StringUtils.isNotEmpty(result)) {
                    // Right-to-left names are padded with a space on both sides before the chapter
                    // number.
                    if (isRtl) {
                        result = " " + result + " ";
                    } else {
                        result += " ";
                    }
                }
                result += chapterText;
            } else if (!planNotes && ref.getChapter() == 0) {
                if (StringUtils.isNotEmpty(result)) {
                    result += " ";
                }
                result += localize("Chapter_Introduction_Title");
            }
            if (!planNotes && ref.hasVerses()) {
                String text = book.localizeDigits(chapter, ref.getVerses());
                if (StringUtils.isNotEmpty(text)) {
                    String text2 = book.getSettings()
                        .getString("ref-verse-list-separator");
                    // The verse-list separator defaults to a comma, so the verses 16,18 stay as
                    // written; another separator replaces each comma.
                    if (StringUtils.isEmpty(text2)) {
                        text2 = ",";
                    }
                    if (isRtl) {
                        // Right-to-left text puts a right-to-left mark (U+200F) before the
                        // separator, each hyphen and each list separator so they stay in order.
                        result += "\u200f" + separator
                            + text.replace("-", "\u200f-")
                            .replace(",",
                                "\u200f" + text2);
                    } else {
                        result += separator + text.replace(",", text2);
                    }
                }
            }
            if (!planNotes && ref.hasChapterRange()) {
                String rangeSeparator = book.getSettings()
                    .getString("ref-chapter-range-separator");
                // A chapter range appends the range separator, escaped for HTML when asked, and
                // the localised end chapter; an end verse adds the separator and that verse.
                String rangeText = result + (escapeDashes ? escapeDashes(rangeSeparator) : rangeSeparator)
                    + book.localizeDigits(chapter, Integer.toString(ref.getEndChapter()));
                if (ref.getEndVerse() > 0) {
                    // Example: John 3:16 to 4:2 with an en dash as range separator gives the ref
                    // text, the dash, 4, a colon and 2.
                    return (isRtl ? rangeText + "\u200f" : rangeText) + separator
                        + book.localizeDigits(chapter, Integer.toString(ref.getEndVerse()));
                }
                return rangeText;
            }
        }
        return result;
    }

    public Pane getPane(int paneIndex) {
        // Null for no panes or an index outside the list.
        if (this.panes != null) {
            if (paneIndex >= 0) {
                if (paneIndex < this.panes.size()) {
                    return (Pane) this.panes
                        .get(paneIndex);
                }
            }
        }
        return null;
    }

    public BookPosition getSecondPane() {
        // The second pane uses the second selected book, which is null in single-pane layout, with
        // the current chapter.
        return this.getPageForBook(this.getSecondBook(),
            this.getCurrentChapter());
    }

    public void setCurrentPage(Chapter page) {
        // Setting the same page again changes nothing, including the repeat mode.
        if (page != this.currentPage) {
            // With an alternate tab shown, a page outside the current chapter and not its
            // introduction is mapped to the matching page found in the library, which can be null.
            if (this.getTabIndex(0) > 0 || this.getTabIndex(1) > 0) {
                Publication chapter = this.getCurrentChapter();
                if (chapter != null
                    && page != null
                    && !chapter.getPages().contains(page)
                    && page != chapter.getIntroduction()) {
                    page = this.findPageInBooks(page);
                }
            }
            ReaderSettings settings = this.getSettings();
            RepeatMode repeatMode = RepeatMode.fromValue(settings
                .getUserPreferences().getString("repeat-mode", null));
            // Both repeat modes that depend on the page get the mode recomputed for the new page;
            // other stored modes are left alone.
            if (repeatMode == RepeatMode.REPEAT_SELECTION) {
                settings.setRepeatMode(this.getRepeatMode(
                    this.getCurrentChapter(), page));
            } else if (repeatMode == RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE) {
                settings.setRepeatMode(this.getRepeatMode(
                    this.getCurrentChapter(), page));
            }
            // The field changes only after the repeat mode was worked out from the new page.
            this.currentPage = page;
        }
    }

    private Chapter findPageInBooks(Chapter page) {
        Chapter result = null;
        Iterator it = this.getBooks().iterator();
        while (it.hasNext()) {
            Bible bible = (Bible) it.next();
            // Books are asked in library order, and the first page found wins.
            result = bible.findPage(page);
            if (result != null) {
                break;
            }
        }
        return result;
    }

    public RepeatMode getRepeatMode(Publication chapter,
                                    Chapter page) {
        // The default stops playback at the end of the page.
        RepeatMode result = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
        // On the last page with swiping between books on, playback continues only when
        // audio-goto-next-book is on; the chapter rule is then not consulted.
        if (this.isLastPage(chapter, page)
            && this.getSettings()
            .isOptionEnabled("book-swipe-between-books")) {
            if (this.getSettings()
                .isOptionEnabled("audio-goto-next-book")) {
                result = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
            }
        } else if (this.shouldGotoNextChapter(chapter)) {
            result = RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE;
        }
        return result;
    }

    /**
     * @return {@code true} if the given page is the final page in the given chapter.
     */
    public boolean isLastPage(Publication chapter, Chapter page) {
        // Compared by identity against the cached page list; an empty or missing list gives false.
        List pages = this.getChapterPages(chapter);
        if (pages != null && !pages.isEmpty()) {
            return page == pages.get(pages.size() - 1);
        }
        return false;
    }

    public void syncCollectionItems() {
        ColorScheme colorScheme = this.getSettings()
            .getColorSchemes();
        // Distinct colour scheme names of all books, in library order of first appearance.
        ArrayList itemNames = new ArrayList();
        for (Iterator it = this.getBooks().iterator(); it
            .hasNext(); ) {
            Bible book = (Bible) it.next();
            List names = book.getColorSchemeNames();
            for (Iterator it2 = names.iterator(); it2
                .hasNext(); ) {
                String itemName = (String) it2.next();
                if (!itemNames.contains(itemName)) {
                    itemNames.add(itemName);
                }
            }
        }
        for (Iterator it = itemNames.iterator(); it.hasNext(); ) {
            String collectionItemName = (String) it.next();
            // A new setting takes palette colours for its own index, which is the last one because
            // it was just added.
            if (!colorScheme.hasSetting(collectionItemName)) {
                ColorSetting colorSetting = colorScheme
                    .addSetting(collectionItemName);
                int defaultScheme = colorScheme.size() - 1;
                ArrayList colors = this.getSettings()
                    .getColorItems();
                for (Iterator it3 = colors.iterator(); it3
                    .hasNext(); ) {
                    ColorItem color = (ColorItem) it3
                        .next();
                    String basicColor = ThemeColors.paletteColor(
                        color.getId(),
                        this.getSettings().getColorTheme(), defaultScheme);
                    colorSetting.setColor(color.getId(), basicColor);
                }
            } else {
                ColorSetting userSetting = colorScheme
                    .getSetting(collectionItemName);
                int defaultScheme = colorScheme
                    .indexOf(userSetting);
                ArrayList colors = this.getSettings()
                    .getColorItems();
                for (Iterator it3 = colors.iterator(); it3
                    .hasNext(); ) {
                    ColorItem color = (ColorItem) it3
                        .next();
                    String colorId = color.getId();
                    // An existing setting keeps the user's colours and only gains colours it
                    // lacks, from the palette at its index.
                    if (!userSetting.hasColor(colorId)) {
                        String basicColor = ThemeColors.paletteColor(
                            colorId,
                            this.getSettings().getColorTheme(), defaultScheme);
                        userSetting.setColor(colorId, basicColor);
                    }
                }
            }
        }
        // Reordering follows the library order and happens only when the library has more than one
        // book.
        if (this.shouldOrderColorSchemes() && !itemNames.isEmpty()) {
            colorScheme.orderBy(itemNames);
        }
    }

    public boolean hasVerseNumbers() {
        return this.getSettings().hasFlag(
            "has-verse-numbers");
    }

    public boolean hasGlossaryLinks() {
        boolean result = false;
        Iterator it = this.getBooks().iterator();
        while (it.hasNext()) {
            Bible book = (Bible) it.next();
            if (book.hasGlossary()) {
                result = true;
                break;
            }
        }
        return result;
    }

    public boolean isAllContentLoaded() {
        // anyFound keeps a library without publications from giving true.
        boolean anyFound = false;
        boolean allFound = true;
        for (Iterator it = this.books.iterator(); it
            .hasNext(); ) {
            Bible bible = (Bible) it.next();
            ArrayList chapters = bible.getPublications();
            for (Iterator it2 = chapters.iterator(); it2
                .hasNext(); ) {
                Publication chapter = (Publication) it2
                    .next();
                anyFound = true;
                // Any publication that is not a Bloom book makes the result false; only a library
                // made up of Bloom books gives true.
                if (!chapter.isBloomBook()) {
                    allFound = false;
                    break;
                }
            }
            if (!allFound) {
                break;
            }
        }
        return anyFound && allFound;
    }

    public BookPosition getPageForChapter(Bible book, Publication chapter,
                                          Chapter page, int tabIndex) {
        // Tab n picks alternate n-1; tab 0, no alternates or fewer than n alternates keep the
        // given chapter and page.
        if (tabIndex != 0) {
            PublicationList dups = book.getAlternatePublications(chapter);
            if (dups != null) {
                if (dups.size() >= tabIndex) {
                    chapter = (Publication) dups
                        .get(tabIndex - 1);
                    // A content page maps to the alternate's page with the same number, and an
                    // introduction maps to the alternate's introduction when it has one.
                    if (page != null && !page.isIntroduction()) {
                        Chapter altPage = chapter.findPage(page
                            .getNumber());
                        page = altPage;
                    } else if (chapter.hasIntroduction()) {
                        Chapter altPage = chapter.getIntroduction();
                        page = altPage;
                    } else {
                        page = null;
                    }
                    // When no page matched, an alternate with exactly one page shows that page.
                    if (page == null) {
                        List pages = chapter.getPages();
                        if (pages.size() == 1) {
                            page = chapter.getFirstPageEntry();
                        }
                    }
                }
            }
        }
        return new BookPosition(book, chapter, page);
    }

    // ----- The project's lists, and the members the reader screens use -----

    private final PlanList plans = new PlanList();
    private final RadioStationList radioStations = new RadioStationList();
    private final ResourceList resourceCollections = new ResourceList();
    private final List audioSections = new ArrayList();
    private final AudioFileList audioSources = new AudioFileList();

    public PlanList getPlans() {
        return plans;
    }

    public RadioStationList getRadioStations() {
        return radioStations;
    }

    public ResourceList getResourceCollections() {
        return resourceCollections;
    }

    /** The ids of the audio sections the app definition names. */
    public List getAudioSections() {
        return audioSections;
    }

    /** The default audio sources of the project. */
    public AudioFileList getAudioSources() {
        return audioSources;
    }

    /** An app with a single book collection and no layout choices keeps its screens simple. */
    public boolean isSimpleMode() {
        return this.getSettings().isOptionEnabled("simple-mode");
    }

    /** Numbers the collections 1, 2 ... in library order (see findBookById). */
    public void renumberBooks() {
        // Numbers start at 1 in library order; findBookById relies on numbers above 0.
        int number = 0;
        for (Bible bible : (List<Bible>) books) {
            bible.setNumber(++number);
        }
    }

    public List<Bible> getBibles() {
        return (List<Bible>) books;
    }

    public Bible getBook(String code) {
        return this.findBook(code);
    }

    /** The collection with that name (abbreviation or name in any language), else that id. */
    public Bible findBible(String name) {
        // Names and abbreviations win over ids, so a name that equals another book's id finds the
        // named book.
        Bible bible = this.findBookContaining(name);
        return bible != null ? bible : this.findBook(name);
    }

    public Bible findBibleByCode(String code) {
        return this.findBookByCode(code);
    }

    public Publication findChapter(String bookCode, String publicationId) {
        return this.findPublication(bookCode, publicationId);
    }

    public Bible getCurrentBible() {
        return this.getCurrentBook();
    }

    public Bible getCollectionFor(Publication publication) {
        return this.findBookOfChapter(publication);
    }

    public Chapter getActiveChapter() {
        return this.getEffectivePage();
    }

    public BookPosition getCurrentPosition() {
        return this.getFirstPane();
    }

    public BookPosition getPosition(Bible book, Publication chapter) {
        return this.getPageForBook(book, chapter);
    }

    /** The page of the book shown in a tab group's selected tab. */
    public PageContext getSectionContext(Bible book, Publication chapter, Chapter page, int tabIndex) {
        BookPosition position = this.getPageForChapter(book, chapter, page, tabIndex);
        // Unpacks the resolved position into a page context, so tab switching applies as in
        // getPageForChapter.
        return new PageContext(position.getBook(), position.getPublication(), position.getChapter());
    }

    public void setSelectedTab(int group, int tab) {
        this.setTabIndex(group, tab);
    }

    public void refreshState() {
        this.refreshVerseCache();
    }

    public boolean isScrollLocked() {
        return this.getSettings().getUserPreferences().getBoolean("scroll-lock", false);
    }

    /** A quiz book is open once the rule that locks it is met (see isPublicationAccessible). */
    public boolean evaluateCondition(Bible book, Publication publication) {
        return this.isPublicationAccessible(book, publication);
    }

    // ----- The library as the main screen sees it: collections, the current one, the verse -----

    private String currentVerse = "";

    public List getCollections() {
        return this.getBooks();
    }

    /** The collections on show: the selected ones. */
    public List getDisplayedCollections() {
        return this.getSelectedBooks();
    }

    public Bible getCurrentCollection() {
        return this.getCurrentBook();
    }

    /** Shows the collection first, keeping the others on show after it. */
    public void setCurrentCollection(Bible collection) {
        List selected = this.getSelectedBooks();
        // Removing first keeps the book from appearing twice; a book that was not selected is
        // inserted and the selection grows.
        selected.remove(collection);
        selected.add(0, collection);
    }

    public Bible getCollection(String id) {
        return this.findBook(id);
    }

    public Bible findCollection(String id) {
        return this.findBook(id);
    }

    public Bible getCollectionOf(Publication publication) {
        return this.findBookOfChapter(publication);
    }

    /** The first collection that has the book, null if none has it. */
    public Bible findCollectionWithBook(String bookId) {
        for (Bible bible : (List<Bible>) this.getBooks()) {
            if (bible.hasBook(bookId)) {
                return bible;
            }
        }
        return null;
    }

    public String getCurrentVerse() {
        return currentVerse;
    }

    public void setCurrentVerse(String verse) {
        // Null is stored as an empty string, so getCurrentVerse does not return null.
        this.currentVerse = verse != null ? verse : "";
    }

    /** Search is offered once a collection has text to search. */
    public boolean hasSearch() {
        return this.hasContentBook();
    }

    public boolean hasPlans() {
        return !this.getPlans().isEmpty();
    }

    /** The main screen's checks of what the library holds (MainActivity). */
    public boolean hasRadio() {
        return !this.getRadioStations().isEmpty();
    }

    public boolean hasResources() {
        return !this.getResourceCollections().isEmpty();
    }

    public boolean hasSettings() {
        return !this.getPendingItems().isEmpty();
    }

    /** Some book collection has the book. */
    public boolean hasBook(String bookId) {
        return this.findCollectionWithBook(bookId) != null;
    }

    /** A book and a page of it are current. */
    public boolean hasCurrentReference() {
        return this.getCurrentChapter() != null && this.getCurrentPage() != null;
    }

    public boolean isSearchable(Bible collection) {
        return collection != null && collection.isSearchable();
    }

    /** Selects the books of the layout being shown again. */
    public void applyLayout() {
        this.refreshSelection();
    }

    /** Drops the pages written so far, so they are written again (another layout or setting). */
    public void clearCache() {
        for (Bible collection : this.getBibles()) {
            // Every page of every publication is invalidated, whether it is shown or not.
            for (Publication book : collection.getBooks()) {
                for (Object page : book.getPages()) {
                    ((Chapter) page).invalidate();
                }
            }
        }
    }

    private final MediaFileList mediaFiles = new MediaFileList();

    /** The app's own media files (videos, pictures), found by link target. */
    public MediaFileList getMediaFiles() {
        return mediaFiles;
    }

    /** Collection colour schemes follow the library order once there is more than one. */
    protected boolean shouldOrderColorSchemes() {
        // A single book keeps the colour scheme order as it is.
        return this.getBooks().size() > 1;
    }

    // ----- The plan reading being followed, full screen, pictures -----

    private PlanProgress planProgress;

    /** The plan reading the reader follows (its page shows the plan's progress block); may be null. */
    public PlanProgress getPlanProgress() {
        return planProgress;
    }

    public void setPlanProgress(PlanProgress planProgress) {
        this.planProgress = planProgress;
    }

    /** True while a plan reading is followed and its block has not been closed. */
    public boolean hasActivePlan() {
        // Needs a followed plan that is still open and has a current item.
        return planProgress != null && !planProgress.isClosed() && planProgress.getCurrentItem() != null;
    }

    private android.content.Context context;

    /** The application the library was loaded in (its assets and database). */
    public android.content.Context getContext() {
        return context;
    }

    public void setContext(android.content.Context context) {
        this.context = context;
    }

    /** Saves the state of the plan being followed (its reading moved on, or its block was closed). */
    public void savePlans() {
        // Needs setContext and a followed plan first, because both are used directly.
        new app.plans.PlanDatabase(getContext(), this).savePlanState(planProgress.getPlan());
    }

    /** The reference as text: with the book's full name, and dashes escaped as buildReference does. */
    public String getReferenceText(Bible book, Reference ref, boolean getFullName, boolean escapeDashes) {
        return this.buildReference(book, ref, getFullName, escapeDashes);
    }

    /** The book shown in the second pane. */
    public Publication getSecondaryElement() {
        return this.getSecondPane().getPublication();
    }

    /** The Bloom Player shows its back button ("bloom-player-back-button"). */
    public boolean hasBackButton() {
        return this.getSettings().getConfig().getBoolean("bloom-player-back-button");
    }

    public app.html.HtmlBuilder getHtmlBuilder() {
        return new app.html.HtmlBuilder(this);
    }

    /** The location of a video source's files is asked of the platform's video endpoint. */
    public boolean usesVideoEndpoint(app.model2.Asset asset) {
        return asset.getKind().isVideo();
    }

    /** The user's full-screen setting (pages without toolbar and border). */
    public boolean isFullScreen() {
        return this.getSettings().getUserPreferences().getBoolean("full-screen", false);
    }

    /**
     * The URL of a picture named in a book: a URL or a path is kept, a file name is looked up in
     * the illustrations folder of the assets.
     */
    public String resolveImagePath(String path, Bible book, Publication publication) {
        // Strings with a colon, such as URLs, and absolute paths are returned unchanged.
        if (path.contains(":") || path.startsWith("/")) {
            return path;
        }
        // A bare file name is resolved under the Android asset URL prefix in the illustrations
        // folder.
        return "file:///android_asset/" + getIllustrationsFolder() + "/" + path;
    }

    private final playlist.Playlist playlist = new playlist.Playlist();

    /** The references audio plays through one after the other (empty when none). */
    public playlist.Playlist getPlaylist() {
        return playlist;
    }

    public boolean isPlaylistActive() {
        // Active whenever the playlist holds any reference.
        return !playlist.isEmpty();
    }
}
