/*
 * Models one book collection: its identity (id, code, library position or online-platform number),
 * its localized names, a settings catalog read by "bc-..." keys, its styles, its fonts and its
 * ordered list of books. Several getters return the same object (the settings catalog, the names,
 * the book list), so a change made through one is seen through all of them. Book lookups scan the
 * list in order, and font and text-direction methods prefer a book's own setting over the
 * collection's. The pager methods add up each non-quiz book's start page number and page count to
 * map between pager positions and books.
 */
package app.publication;

import web.CheckboxState;

import app.booklist.DataSource;
import app.common.MediaFile;
import app.common.MediaVisitor;
import app.common.VisitOptions;
import app.common.VisitResult;
import app.model2.Artwork;
import app.model2.AudioFile;
import app.model2.Catalog;
import app.model2.LocaleEntry;
import app.model2.MetadataList;
import app.model2.TextChangeList;
import app.model2.TextDirection;
import app.model2.TrackingConfig;
import app.resources.ResourceConfigList;
import app.studynotes.StudyNoteFilter;
import app.theme.FontList;
import app.theme.ThemeSettings;
import app.util.StringUtils;
import app.writing.WritingSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A book collection: a Bible translation (or a song collection ...) with its books
 * (publications) in order, its names by language, its settings ("bc-..." keys), styles, fonts
 * and metadata. The id ("C01") names it in references and in the assets folder
 * "books/C01/".
 */
public class Bible {

    private String id;
    /**
     * The library position set by setNumber; getNumber returns it only while bibleId is not
     * positive.
     */
    private int number;
    /**
     * The online platform number, 0 for a collection that has none; isRemovable and needsRefresh
     * depend on it.
     */
    private int bibleId;
    private String code;
    private String title;
    private String shortName;
    private String abbreviation;
    private String shelfId;
    private int count;
    private final Catalog settings = new Catalog();
    /**
     * The books in collection order; the pager positions, next and previous book, and the default
     * book all follow this order.
     */
    private final ArrayList<Publication> publications = new ArrayList<Publication>();
    /**
     * Tab lists keyed by book id, each a PublicationList, filled on first use by getBookTabs.
     */
    private final Map tabs = new HashMap();
    /**
     * Counts recorded by addPageCount; only whether the list is empty is read here, as the sign
     * that the pager has counted.
     */
    private final List pageCounts = new ArrayList();
    private final List localizedNames = new ArrayList();
    private final LocaleEntry names = new LocaleEntry();
    private final LocaleEntry abbreviations = new LocaleEntry();
    private final LocaleEntry descriptions = new LocaleEntry();
    private final LocaleEntry footer = new LocaleEntry();
    private final MetadataList metadata = new MetadataList();
    private final ThemeSettings styleInfo = new ThemeSettings();
    private final FontList fontList = new FontList();
    private final Artwork artwork = new Artwork();
    private final TextChangeList changeList = new TextChangeList();
    private final ResourceConfigList resourceConfigs = new ResourceConfigList();
    private final Options epubInfo = new Options();
    private final StudyNoteFilter studyNoteFilter = new StudyNoteFilter();
    /**
     * Set by setLanguage, or created with an empty code on the first getWritingSystem call.
     */
    private WritingSystem writingSystem;
    private TrackingConfig defaults;

    /**
     * A new collection has no settings of its own yet; the app definition gives them, and the
     * collection defaults of the app are copied in when it has been read.
     */
    public Bible(String id) {
        this.id = id;
    }

    /** A new collection of the app, which keeps the app's analytics settings (AppSession.getBookDefaults). */
    public Bible(String id, TrackingConfig defaults) {
        this(id);
        this.defaults = defaults;
    }

    public TrackingConfig getBookDefaults() {
        return defaults;
    }

    // ----- id, number, names -----

    public String getId() {
        // A null id reads as an empty string, so callers can compare ids without checking for
        // null.
        return id != null ? id : "";
    }

    public void setId(String id) {
        this.id = id;
    }

    public boolean hasId() {
        return StringUtils.isNotEmpty(id);
    }

    /** True for the collection's id or code, in any case. */
    public boolean matchesCode(String code) {
        // Example: for id "C01" with code "abc", both "c01" and "ABC" match. With no code set,
        // getCode falls back to the id, so only the id matches.
        return code != null && (code.equalsIgnoreCase(getId()) || code.equalsIgnoreCase(getCode()));
    }

    /** The position of the collection in the library, from 1; an online Bible's platform number. */
    public int getNumber() {
        // Example: position 3 with no platform number gives 3; with bibleId 412 it gives 412.
        return bibleId > 0 ? bibleId : number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    /** The number of the collection on the online Bible platform it comes from, 0 if none. */
    public int getNumericId() {
        return bibleId;
    }

    public int getBibleId() {
        return bibleId;
    }

    public void setBibleId(int bibleId) {
        this.bibleId = bibleId;
    }

    /** The short code of the collection, its id when none is set. */
    public String getCode() {
        return StringUtils.isNotEmpty(code) ? code : getId();
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getTranslation() {
        return getCode();
    }

    /** The title set, else the name in the default language, else the id. */
    public String getTitle() {
        if (StringUtils.isNotEmpty(title)) {
            return title;
        }
        // An empty title falls through to the default-language name and then to the id, so the
        // result is empty only when all three are empty.
        String name = names.getDefaultText();
        return StringUtils.isNotEmpty(name) ? name : getId();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return getTitle();
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setAbbreviation(String abbreviation) {
        this.abbreviation = abbreviation;
    }

    public void setShelfId(String shelfId) {
        this.shelfId = shelfId;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public LocaleEntry getNames() {
        return names;
    }

    public LocaleEntry getNameForms() {
        // The same entry object as getNames.
        return names;
    }

    public LocaleEntry getAbbreviations() {
        return abbreviations;
    }

    public LocaleEntry getAbbreviationForms() {
        return abbreviations;
    }

    public LocaleEntry getDescriptions() {
        return descriptions;
    }

    public LocaleEntry getFooter() {
        return footer;
    }

    public void addLocalizedName(LocalizedName name) {
        localizedNames.add(name);
    }

    // ----- settings -----

    public Catalog getSettings() {
        // getSettings, getCatalog, getConfig and getFeatures all return this one catalog.
        return settings;
    }

    public Catalog getCatalog() {
        return settings;
    }

    public Catalog getConfig() {
        return settings;
    }

    public Catalog getFeatures() {
        return settings;
    }

    public MetadataList getMetadata() {
        return metadata;
    }

    public ThemeSettings getStyleInfo() {
        return styleInfo;
    }

    public FontList getFontList() {
        return fontList;
    }

    /** The font choice of the book (a new ALL_FONTS one when there is no book). */
    public app.config.FontSelection getFontSelection(Publication publication) {
        // Without a book, a new selection is made on each call, so changes made to it are not
        // kept.
        return publication != null ? publication.getFontSelection() : new app.config.FontSelection();
    }

    /** The font the reader picked for the book when it offers its own list, else the collection's. */
    public String getFontName(Publication publication) {
        // The book's own pick counts only when its choice is SELECTED_FONTS and it names a font.
        // Otherwise the name of the collection's font list is used.
        if (publication != null && publication.getFontSelection().getChoice() == app.config.FontChoice.SELECTED_FONTS
                && StringUtils.isNotEmpty(publication.getFontSelection().getFontName())) {
            return publication.getFontSelection().getFontName();
        }
        return fontList.getName();
    }

    private final List glossary = new ArrayList();

    /** The glossary's entries (app.model.GlossaryEntry), in the order the pages number them. */
    public List getGlossary() {
        return glossary;
    }

    /** The number of the glossary entry of that term ("G-" links), -1 if the glossary has none. */
    public int findGlossaryEntry(String term) {
        for (int i = 0; i < glossary.size(); i++) {
            // Terms are compared exactly, case included, and the first match wins.
            if (((app.model.GlossaryEntry) glossary.get(i)).getTerm().equals(term)) {
                return i;
            }
        }
        return -1;
    }

    /** The fonts of the book when it lists its own, else the collection's. */
    public FontList getFontList(Publication publication) {
        // A book that lists any fonts of its own has its whole layout used as the font list.
        if (publication != null && !publication.getLayout().getFonts().isEmpty()) {
            return publication.getLayout();
        }
        return fontList;
    }

    /** The text font of the book when it has its own, else the collection's. */
    public String getFontFamily(Publication publication) {
        // A font the reader picked in the text appearance panel comes first
        if (StringUtils.isNotEmpty(getFontName(publication))) {
            // getFontName falls back to the name of the collection's font list. The book's family
            // and the collection's style family below are therefore reached only when both the
            // book's pick and that name are empty.
            return getFontName(publication);
        }
        // A book's font family counts only when its settings are its own rather than inherited.
        if (publication != null && !publication.getSettings().isInherited()
            && StringUtils.isNotEmpty(publication.getSettings().getFontFamily())) {
            return publication.getSettings().getFontFamily();
        }
        return styleInfo.getFontFamily();
    }

    /** The styles and text settings of the book when it has its own text font, else the collection's. */
    public ThemeSettings getFont(Publication publication) {
        // Only a book whose settings are not inherited supplies its own ThemeSettings.
        if (publication != null && !publication.getSettings().isInherited()) {
            return publication.getSettings();
        }
        return styleInfo;
    }

    public String getFontPreset(Publication publication) {
        return getFontFamily(publication);
    }

    public Artwork getArtwork() {
        return artwork;
    }

    public TextChangeList getChangeList() {
        return changeList;
    }

    public ResourceConfigList getResourceConfigs() {
        return resourceConfigs;
    }

    public ResourceConfigList getResourceSettings() {
        return resourceConfigs;
    }

    public Options getEpubInfo() {
        return epubInfo;
    }

    public StudyNoteFilter getStudyNoteFilter() {
        return studyNoteFilter;
    }

    public WritingSystem getWritingSystem() {
        // Created on the first call with an empty language code, so this never returns null.
        if (writingSystem == null) {
            writingSystem = new WritingSystem("");
        }
        return writingSystem;
    }

    public WritingSystem getLanguage() {
        return getWritingSystem();
    }

    /** The language of the collection's text, e.g. "en". */
    public void setLanguage(String code) {
        // Replaces the writing system whole, so the next getWritingSystem call returns the new
        // one.
        this.writingSystem = new WritingSystem(code);
    }

    public boolean isRightToLeft() {
        return styleInfo.getTextDirection() == TextDirection.RIGHT_TO_LEFT;
    }

    /** A book's own text direction wins over the collection's. */
    public boolean isRightToLeft(Publication publication) {
        // A book that sets no direction leaves the choice to the collection's style.
        if (publication != null && publication.getSettings().getTextDirection() != null) {
            return publication.getSettings().getTextDirection() == TextDirection.RIGHT_TO_LEFT;
        }
        return isRightToLeft();
    }

    public boolean isDisabled() {
        return settings.getBoolean("bc-disabled");
    }

    public boolean isSearchable() {
        // Search needs the collection enabled as well as its own search flag not set.
        return !isDisabled() && !settings.getBoolean("bc-search-disabled");
    }

    /** A collection the user added from an online Bible platform, which can be removed again. */
    public boolean isRemovable() {
        // A collection is removable exactly when its platform number is above 0.
        return bibleId > 0;
    }

    public boolean isValid() {
        // A collection is valid only with a non-empty id and at least one book.
        return hasId() && !publications.isEmpty();
    }

    /** A collection from an online platform whose books are not listed yet. */
    public boolean needsRefresh() {
        return isRemovable() && publications.isEmpty();
    }

    public boolean isLoaded() {
        for (Publication publication : publications) {
            // The collection counts as loaded as soon as any one of its books is loaded.
            if (publication.isLoaded()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasGlossary() {
        for (Publication publication : publications) {
            if (publication.isGlossary()) {
                return true;
            }
        }
        return false;
    }

    /** The layouts the collection allows ("bc-layout-allow-single-pane" ...). */
    public boolean supportsLayout(DataSource layoutMode) {
        // Each layout is allowed only by its own key; any other mode is refused.
        switch (layoutMode) {
            case SINGLE_PANE:
                return settings.getBoolean("bc-layout-allow-single-pane");
            case TWO_PANE:
                return settings.getBoolean("bc-layout-allow-two-pane");
            case VERSE_BY_VERSE:
                return settings.getBoolean("bc-layout-allow-verse-by-verse");
            default:
                return false;
        }
    }

    /** The names of the colour schemes of the collection: its own name. */
    public List getColorSchemeNames() {
        List result = new ArrayList();
        result.add(getId());
        return result;
    }

    /**
     * Writes a number of a book in the collection's digits. The digits are kept as they are,
     * since the collection's numeral system writes Western digits.
     */
    public String localizeDigits(Publication publication, String text) {
        return text;
    }

    public String localizeNumber(Publication publication, String text) {
        return localizeDigits(publication, text);
    }

    public String formatNumber(Publication publication, String text) {
        return localizeDigits(publication, text);
    }

    public String getLabel(Publication publication, String text) {
        return localizeDigits(publication, text);
    }

    // ----- books -----

    public ArrayList getPublications() {
        return publications;
    }

    /** The names a book goes by: its name, short name, abbreviation and id. */
    private static List<String> namesOf(Publication publication) {
        List<String> names = new ArrayList<>();
        for (String name : new String[] {publication.getBookName(), publication.getShortName(),
                publication.getAbbreviation(), publication.getBookId()}) {
            // Empty names and exact duplicates are dropped, and the remaining names keep the order
            // name, short name, abbreviation, id.
            if (StringUtils.isNotEmpty(name) && !names.contains(name)) {
                names.add(name);
            }
        }
        return names;
    }

    /** The id of the book of that name (or abbreviation, or id), ignoring case; null if none. */
    public String lookupBookName(String name) {
        for (Object item : publications) {
            Publication publication = (Publication) item;
            for (String bookName : namesOf(publication)) {
                // The name is trimmed before the case-insensitive comparison, so " John " matches
                // a book named John. Books are tried in order, and the first with any matching
                // name wins.
                if (bookName.equalsIgnoreCase(name.trim())) {
                    return publication.getBookId();
                }
            }
        }
        return null;
    }

    public boolean isKnownBook(String name) {
        return lookupBookName(name) != null;
    }

    /** How many books go by that name. */
    public int countBookNames(String name) {
        int count = 0;
        for (Object item : publications) {
            for (String bookName : namesOf((Publication) item)) {
                if (bookName.equalsIgnoreCase(name.trim())) {
                    count++;
                    // The break counts each book once even when several of its names match, for
                    // example an abbreviation that equals its id apart from case.
                    break;
                }
            }
        }
        return count;
    }

    /** All the names of the book a name stands for, or the name alone for no book. */
    public List getReferencesFor(String name) {
        String bookId = lookupBookName(name);
        if (bookId != null) {
            // The book found is fetched again by its id so that all its names can be listed; a new
            // list is returned.
            return new ArrayList(namesOf(findPublication(bookId)));
        }
        List names = new ArrayList();
        names.add(name);
        return names;
    }

    /** The position of the book in the collection, -1 if it has none of that id. */
    public int getBookIndex(String bookId) {
        for (int i = 0; i < publications.size(); i++) {
            // Unlike getPublication, this compares ids with case.
            if (((Publication) publications.get(i)).getBookId().equals(bookId)) {
                return i;
            }
        }
        return -1;
    }

    public List<Publication> getBooks() {
        // getPublications, getBooks and getBookList return the same live list, so adding through
        // one changes all of them.
        return publications;
    }

    public ArrayList getBookList() {
        return publications;
    }

    /** The book with that id (ignoring case), null if there is none. */
    public Publication getPublication(String bookId) {
        if (bookId != null) {
            for (Publication publication : publications) {
                // The first book whose id matches, ignoring case, is returned.
                if (publication.getBookId().equalsIgnoreCase(bookId)) {
                    return publication;
                }
            }
        }
        return null;
    }

    public boolean hasBook(String bookId) {
        return getPublication(bookId) != null;
    }

    public Publication getFirstBook() {
        return publications.isEmpty() ? null : publications.get(0);
    }

    /** The first Bible book of the collection (GEN to REV), null if it has none. */
    public Publication getFirstScriptureBook() {
        for (Publication publication : publications) {
            if (BookHelper.isNumbered(publication.getBookId())) {
                return publication;
            }
        }
        return null;
    }

    public Publication getBook(String bookId) {
        return getPublication(bookId);
    }

    public Publication findBook(String bookId) {
        return getPublication(bookId);
    }

    public Publication findPublication(String bookId) {
        return getPublication(bookId);
    }

    /** The book with that id, added at the end when there is none yet. */
    public Publication getOrCreatePublication(String bookId) {
        Publication publication = getPublication(bookId);
        if (publication == null) {
            // A new book goes at the end, after every existing one, and has only its id set.
            publication = new Publication();
            publication.setBookId(bookId);
            publications.add(publication);
        }
        return publication;
    }

    public Publication getOrCreateBook(String bookId) {
        return getOrCreatePublication(bookId);
    }

    public boolean containsPublication(Publication publication) {
        if (publications.contains(publication)) {
            return true;
        }
        // A publication also counts as part of the collection when it is one of any book's tabs.
        for (Iterator it = tabs.values().iterator(); it.hasNext(); ) {
            if (((PublicationList) it.next()).contains(publication)) {
                return true;
            }
        }
        return false;
    }

    /** The first book with content, else the first book. */
    public Publication getDefaultPublication() {
        for (Publication publication : publications) {
            // Falls back to the first book only when every book is empty; a collection with no
            // books gives null.
            if (!publication.isEmpty()) {
                return publication;
            }
        }
        return publications.isEmpty() ? null : publications.get(0);
    }

    public Publication getNextPublication(Publication publication) {
        int index = publications.indexOf(publication);
        // Null for the last book or for a book that is not in the list.
        return index >= 0 && index < publications.size() - 1 ? publications.get(index + 1) : null;
    }

    public Publication getNextBook(Publication publication) {
        return getNextPublication(publication);
    }

    public Publication getPreviousPublication(Publication publication) {
        int index = publications.indexOf(publication);
        // Null for the first book or for a book that is not in the list.
        return index > 0 ? publications.get(index - 1) : null;
    }

    /** The tabs of a book (see PublicationList), created on first use. */
    public PublicationList getBookTabs(String bookId) {
        // Later calls for the same id return the same list, so tabs added to it are kept.
        PublicationList list = (PublicationList) tabs.get(bookId);
        if (list == null) {
            list = new PublicationList(bookId);
            tabs.put(bookId, list);
        }
        return list;
    }

    /** The tabs of the book, null when it has none. */
    public PublicationList getAlternatePublications(Publication publication) {
        PublicationList list = (PublicationList) tabs.get(publication.getBookId());
        // A tab list that exists but is empty is reported as none.
        return list != null && !list.isEmpty() ? list : null;
    }

    /** The book of which the given publication is a tab, null if it is none of this collection's. */
    public Publication findMainPublication(Publication alternate) {
        PublicationList list = (PublicationList) tabs.get(alternate.getBookId());
        // The tab list must hold this publication; the main book is then the book with the same
        // id.
        if (list != null && list.contains(alternate)) {
            return getPublication(alternate.getBookId());
        }
        return null;
    }

    /** The page of a book of this collection, by identity; null if no book has it. */
    public Chapter findPage(Chapter page) {
        for (Publication publication : publications) {
            // The given page itself is returned, so the result only tells whether some book's page
            // list or introduction holds it.
            if (publication.getPages().contains(page) || page == publication.getIntroduction()) {
                return page;
            }
        }
        return null;
    }

    // ----- pages of all books in one pager -----

    /** Adds a book's page count; the pager shows the books' pages one after the other. */
    public void addPageCount(int count) {
        pageCounts.add(Integer.valueOf(count));
    }

    /** The pages swiped through: every book's but a quiz's (a quiz opens on its own); 0 until the pager counted them. */
    public int getTotalPageCount() {
        // The total is the start position of a book after the last one, which is the sum over all
        // books.
        return pageCounts.isEmpty() ? 0 : getStartPageOf(null);
    }

    /**
     * The book whose pages include the pager position. A book's pages are its introduction page
     * (start page number 1) and its page count, as the pager counted them.
     */
    public Publication getBookAtPage(int position) {
        int start = 0;
        for (Publication publication : publications) {
            // Example: two books, each with start page number 1 and page counts 5 and 3, cover
            // positions 0–5 and 6–9. Position 7 gives the second book, and 10 or more gives null.
            // A quiz adds no pages, so it is never returned for a non-negative position.
            start += Publication.isQuiz(publication) ? 0 : publication.getStartPageNumber() + publication.getPageCount();
            if (position < start) {
                return publication;
            }
        }
        return null;
    }

    /** The pager position of the book's first page (null: the position after the last book). */
    public int getStartPageOf(Publication publication) {
        int start = 0;
        // A book that is not in the list gives index -1, so the loop never runs and the position
        // is 0.
        int index = publication != null ? publications.indexOf(publication) : publications.size();
        for (int i = 0; i < index; i++) {
            start += Publication.isQuiz(publications.get(i)) ? 0 : publications.get(i).getStartPageNumber() + publications.get(i).getPageCount();
        }
        return start;
    }

    // ----- media -----

    /** Visits the audio files of every book's pages; stops at the first result that is not CONTINUE. */
    public VisitResult traverseMedia(MediaVisitor visitor, VisitOptions options) {
        for (Publication publication : publications) {
            for (Iterator it = publication.getSections().iterator(); it.hasNext(); ) {
                ParseContext section = (ParseContext) it.next();
                for (Iterator files = section.getAudioFiles().iterator(); files.hasNext(); ) {
                    AudioFile file = (AudioFile) files.next();
                    VisitResult result = visitor.visitFile((MediaFile) file, options);
                    // Any result other than CONTINUE ends the whole walk and is passed back, which
                    // lets a visitor stop early.
                    if (result != VisitResult.CONTINUE) {
                        return result;
                    }
                }
            }
        }
        return VisitResult.CONTINUE;
    }

    /**
     * Grows by position to match resourceConfigs and is kept for as long as this collection object
     * lives.
     */
    private final List<CheckboxState> checkboxes = new ArrayList<>();

    /**
     * The states of the checkboxes of the collection's web page, by their position on the page:
     * one per resource collection it offers, checked when shown, kept while the app runs.
     */
    public List<CheckboxState> getCheckboxes() {
        // Only missing states are appended, starting at the current size. Earlier ticks are kept,
        // and new entries start from each config's display flag.
        for (int i = checkboxes.size(); i < resourceConfigs.size(); i++) {
            CheckboxState state = new CheckboxState();
            state.setChecked(resourceConfigs.get(i).isDisplay());
            checkboxes.add(state);
        }
        return checkboxes;
    }
}
