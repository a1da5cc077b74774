/*
 * Holds the changing state of one page as it is written out: the book, publication and chapter it
 * was built from, plus flags, counters, text buffers and lists that rendering steps read and
 * update as they go. Several pairs of members share one field under two names: the verse number is
 * the title, the drop-capital text is the query, the open paragraph div is the enabled flag, and
 * the parse level is the order. One counter serves both phrase numbers and labels, so the results
 * of getPhraseIndex, takeNextLabel and getPreviousLabel depend on the order in which they are
 * called. Both constructors set the same defaults; only the three-argument one attaches content.
 */
package app.booklist;

import app.model2.AssetList;

import app.theme.Layout;

import java.util.ArrayList;
import java.util.List;

import app.util.StringUtils;

import app.rules.RuleList;

import app.publication.Bible;
import app.publication.Chapter;
import app.publication.LevelMap;
import app.publication.ParseLevel;
import app.publication.Publication;

public class VerseRequest {
    /**
     * Null until set, while the other strings start as ""; hasBookName treats null and "" alike.
     */
    private String bookName;
    /**
     * Book, chapter and verse are set only by the three-argument constructor; the has and is
     * methods that read book or verse check for null first.
     */
    private Bible book;
    private Chapter verse;
    private Publication chapter;
    /**
     * Read through both getOrder and getParseLevel; starts at ParseLevel.NONE.
     */
    private ParseLevel order;
    private AssetList backgrounds;
    private int offset;
    private boolean wrap;
    private boolean complete;
    private List notes;
    private boolean multiline;
    private LevelMap reference;
    private List segments;
    private boolean sorted;
    private Layout layout;
    private String buffer;
    /**
     * Also the open-paragraph flag: openParagraph sets it and hasOpenDiv reads it, and
     * setEnabled(false) clears it for both names.
     */
    private boolean enabled;
    /**
     * Doubles as the drop-capital text; while it is non-empty, isChapterStart is true.
     */
    private String query;
    /**
     * Doubles as the verse number returned by getVerseNumber.
     */
    private String title;
    /**
     * One counter behind takeNextLabel, getPreviousLabel and getPhraseIndex, so each call to
     * either taking method shifts what the others return.
     */
    private int count;
    private String label;
    private boolean fullText;
    private String suffix;
    private boolean compact;
    private String prefix;
    private boolean partial;
    private List summaries;
    private int level;
    private boolean hidden;
    private boolean reversed;
    private int limit;
    private boolean strictMatch;
    private RuleList style;
    private boolean verseStarted;
    private boolean paragraphStarted;
    private boolean topSpacing;
    /**
     * Paragraph count within the current verse; setVerseNumber sets it to 0, so getPart reads 0
     * until the verse's first paragraph calls incrementPart.
     */
    private int part;
    private boolean notesBlockWritten;
    private boolean hasPhrases;
    private boolean textAppended;
    /**
     * Separate from the enabled flag that openParagraph and hasOpenDiv use; setDiv and isDivOpen
     * touch only this one.
     */
    private boolean divOpen;
    /**
     * Starts as "", so hasPendingParagraph begins false.
     */
    private String pendingParagraph = "";
    private String annotatedVerse = "";
    /**
     * Final and created here, so both constructors get it without initLists; getKeywords hands out
     * this same list.
     */
    private final List keywords = new ArrayList();

    /**
     * Leaves book, chapter and verse null, so hasBook and hasVerse stay false and isInVerse
     * depends only on verseStarted and the query.
     */
    public VerseRequest() {
        this.enabled = false;
        this.compact = false;
        this.reversed = false;
        this.hidden = false;
        this.partial = false;
        this.wrap = false;
        this.sorted = true;
        this.level = 1;
        this.count = 0;
        this.limit = 0;
        this.multiline = false;
        this.fullText = false;
        this.prefix = "";
        this.query = "";
        this.title = "";
        this.label = "";
        this.buffer = "";
        this.offset = 0;
        this.order = ParseLevel.NONE;
        this.suffix = "";
        this.strictMatch = false;
        // The lists are made new for each request and returned directly by their getters, so they
        // must exist before any caller adds to them.
        this.initLists();
    }

    private void initLists() {
        this.segments = new ArrayList();
        this.notes = new ArrayList();
        this.summaries = new ArrayList();
    }

    public RuleList getStyle() {
        return this.style;
    }

    public boolean hasBook() {
        return this.book != null;
    }

    public boolean hasBuffer() {
        return StringUtils.isNotEmpty(this.buffer);
    }

    public boolean hasVerse() {
        return this.verse != null;
    }

    public boolean hasQuery() {
        return StringUtils.isNotEmpty(this.query);
    }

    public boolean hasBookName() {
        return StringUtils.isNotEmpty(this.bookName);
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(this.title);
    }

    public boolean hasBackgrounds() {
        return this.backgrounds != null && !this.backgrounds.isEmpty();
    }

    public boolean hasReference() {
        return this.reference != null && !this.reference.isEmpty();
    }

    public boolean hasStyle() {
        return this.style != null && !this.style.isEmpty();
    }

    public boolean isComplete() {
        return this.complete;
    }

    public void incrementCount() {
        this.count++;
    }

    public void incrementOffset() {
        this.offset++;
    }

    public boolean isWrap() {
        return this.wrap;
    }

    public boolean isPartial() {
        return this.partial;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isCompact() {
        return this.compact;
    }

    public boolean isReversed() {
        return this.reversed;
    }

    public boolean isVerseValid() {
        return this.verse != null && this.verse.isValid();
    }

    public boolean isFullText() {
        return this.fullText;
    }

    public boolean isStrictMatch() {
        return this.strictMatch;
    }

    public boolean isMultiline() {
        return this.multiline;
    }

    public boolean isSorted() {
        return this.sorted;
    }

    public void setLevel(int value) {
        this.level = value;
    }

    public void appendBuffer(String value) {
        this.buffer = this.buffer + value;
    }

    public void setPrefix(String value) {
        this.prefix = value;
    }

    public void clearBuffer() {
        this.buffer = "";
    }

    public void setBuffer(String value) {
        this.buffer = value;
    }

    public void clearBookName() {
        this.bookName = null;
    }

    public void setLayout(Layout value) {
        this.layout = value;
    }

    public int getLevel() {
        return this.level;
    }

    public void setQuery(String value) {
        this.query = value;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setBookName(String value) {
        this.bookName = value;
    }

    public Publication getChapter() {
        return this.chapter;
    }

    public void setWrap(boolean value) {
        this.wrap = value;
    }

    public Bible getBook() {
        return this.book;
    }

    public void setOrder(ParseLevel value) {
        this.order = value;
    }

    public String getBuffer() {
        return this.buffer;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public Chapter getVerse() {
        return this.verse;
    }

    public void setSuffix(String value) {
        this.suffix = value;
    }

    public Layout getLayout() {
        return this.layout;
    }

    public void setComplete(boolean value) {
        this.complete = value;
    }

    public String getQuery() {
        return this.query;
    }

    public void setBackgrounds(AssetList value) {
        this.backgrounds = value;
    }

    public String getBookName() {
        return this.bookName;
    }

    public void setPartial(boolean value) {
        this.partial = value;
    }

    /**
     * Gives the label one below the current count, the last one takeNextLabel handed out: after
     * takeNextLabel returns toLabel(3) the count is 4, and this gives toLabel(3) again. With the
     * count at 0 it asks LevelMap for label -1.
     */
    public String getPreviousLabel() {
        return LevelMap.toLabel(this.getCount() - 1);
    }

    public void setHidden(boolean value) {
        this.hidden = value;
    }

    public ParseLevel getOrder() {
        return this.order;
    }

    public void setEnabled(boolean value) {
        this.enabled = value;
    }

    public String getTitle() {
        return this.title;
    }

    public void setCompact(boolean value) {
        this.compact = value;
    }

    public String getSuffix() {
        return this.suffix;
    }

    public void setReversed(boolean value) {
        this.reversed = value;
    }

    public AssetList getBackgrounds() {
        return this.backgrounds;
    }

    public void setSorted(boolean value) {
        this.sorted = value;
    }

    /**
     * Returns the list itself, not a copy, so adding to it changes this request; getNotes and
     * getSummaries do the same.
     */
    public List getSegments() {
        return this.segments;
    }

    public void setCount(int value) {
        this.count = value;
    }

    public List getNotes() {
        return this.notes;
    }

    public void setFullText(boolean value) {
        this.fullText = value;
    }

    /**
     * Reads the label before incrementing, so the first call on a new request gives toLabel(0) and
     * leaves the count at 1.
     */
    public String takeNextLabel() {
        String next = LevelMap.toLabel(this.getCount());
        this.incrementCount();
        return next;
    }

    public void setLabel(String value) {
        this.label = value;
    }

    public int getCount() {
        return this.count;
    }

    public void setOffset(int value) {
        this.offset = value;
    }

    public String getLabel() {
        return this.label;
    }

    public void setStrictMatch(boolean value) {
        this.strictMatch = value;
    }

    public int getOffset() {
        return this.offset;
    }

    public void setLimit(int value) {
        this.limit = value;
    }

    public List getSummaries() {
        return this.summaries;
    }

    public void setReference(LevelMap value) {
        this.reference = value;
    }

    public int getLimit() {
        return this.limit;
    }

    public void setMultiline(boolean value) {
        this.multiline = value;
    }

    public LevelMap getReference() {
        return this.reference;
    }

    public void setStyle(RuleList value) {
        this.style = value;
    }

    /**
     * The number of the verse being written, e.g. "16"; "" before the first verse. It is the
     * request's title, which places images, videos and annotations by verse.
     */
    public String getVerseNumber() {
        return this.title;
    }

    /** Starts a verse: its paragraph parts are counted from 1 again. */
    public void setVerseNumber(String value) {
        this.title = value;
        this.part = 0;
    }

    public void setVerseStarted(boolean value) {
        this.verseStarted = value;
    }

    /**
     * True when text goes straight into the page: once the first verse has started, when no
     * chapter number waits to be written before it, or on a page without verses (a song).
     */
    public boolean isInVerse() {
        // Worked case: with drop text "3" queued, verseStarted false and a chapter holding verses,
        // all three terms are false and text waits; clearing the query alone makes it true. The
        // null check keeps a request without a chapter from calling getVerseCount on null.
        return this.verseStarted || !this.isChapterStart() || (this.verse != null && this.verse.getVerseCount() == 0);
    }

    /** True while the chapter number (the drop capital text) is still to be written. */
    public boolean isChapterStart() {
        // Any non-empty query counts, so setQuery and setDropCapText both start a chapter and
        // setting either to "" ends it.
        return this.hasQuery();
    }

    public void setDropCapText(String value) {
        this.setQuery(value);
    }

    public boolean needsTopSpacing() {
        return this.topSpacing;
    }

    public void setTopSpacing(boolean value) {
        this.topSpacing = value;
    }

    public void setParagraphStarted(boolean value) {
        this.paragraphStarted = value;
    }

    /** A paragraph div is open; endOpenBlock closes it. */
    public void openParagraph() {
        this.setEnabled(true);
    }

    public boolean hasOpenDiv() {
        return this.isEnabled();
    }

    /** Adds markup written before the next paragraph div. */
    public void append(String value) {
        // Concatenates, unlike setPrefix which replaces; getPrefix returns everything added so
        // far.
        this.prefix = this.prefix + value;
    }

    public void clearLabel() {
        this.label = "";
    }

    public ParseLevel getParseLevel() {
        return this.order;
    }

    /** The number of the verse's first audio phrase, written now; takeNextLabel gives the next ones. */
    public int getPhraseIndex() {
        // Post-increment: with the count at 5 this returns 5 and leaves 6, so the following
        // takeNextLabel gives toLabel(6).
        return this.count++;
    }

    /** True when the verse is timed phrase by phrase. */
    public boolean isPhraseStart() {
        return this.hasPhrases;
    }

    public void setHasPhrases(boolean value) {
        this.hasPhrases = value;
    }

    /** The paragraphs of a verse are its parts: the first paragraph inside it is part 1. */
    public void incrementPart() {
        this.part++;
    }

    public int getPart() {
        return this.part;
    }

    /** The prefix of the page's element ids: the page's own prefix when the book is one file. */
    public String getVersePrefix() {
        // Every other case yields "", including single-file mode with no verse set.
        return (Publication.isSingleFileMode(this.chapter) && this.verse != null) ? this.verse.getPrefix() : "";
    }

    /** The verse whose notes and bookmarks were written last. */
    public String getAnnotatedVerse() {
        return this.annotatedVerse;
    }

    public void setAnnotatedVerse(String value) {
        this.annotatedVerse = value;
    }

    public boolean isNotesBlockWritten() {
        return this.notesBlockWritten;
    }

    public void setNotesBlockWritten(boolean value) {
        this.notesBlockWritten = value;
    }

    /** The opening of a paragraph met before the first verse, written when the verse starts. */
    public void setPendingParagraph(String value) {
        this.pendingParagraph = value;
    }

    public String getPendingParagraph() {
        return this.pendingParagraph;
    }

    public boolean hasPendingParagraph() {
        return StringUtils.isNotEmpty(this.pendingParagraph);
    }

    /** The chord keywords ("\\k") of the page's lines. */
    public List getKeywords() {
        return this.keywords;
    }

    public void setTextAppended(boolean value) {
        this.textAppended = value;
    }

    /** Text was written since the last verse, so the next verse number is set apart by a space. */
    public boolean needsVerseSeparator() {
        return this.textAppended;
    }

    public boolean isDivOpen() {
        return this.divOpen;
    }

    public void setDiv(boolean value) {
        this.divOpen = value;
    }

    /** The page is a Bible book's (numbered book), not a song, glossary or other book. */
    public boolean isScripture() {
        return Publication.isSupportedBook(this.chapter);
    }

    public boolean isIntroduction() {
        return this.verse != null && this.verse.isIntroduction();
    }

    /** The book collection asks for scripture references in its text to be linked. */
    public boolean isReferenceParsingEnabled() {
        // Without a book the catalog is not read and the answer is false.
        return this.book != null && this.book.getCatalog().getBoolean("show-scripture-refs");
    }

    /**
     * Repeats the no-argument defaults field by field instead of chaining to that constructor, so
     * a new default has to be set in both.
     */
    public VerseRequest(Bible book, Publication chapter, Chapter verse) {
        this.enabled = false;
        this.compact = false;
        this.reversed = false;
        this.hidden = false;
        this.partial = false;
        this.wrap = false;
        this.sorted = true;
        this.level = 1;
        this.count = 0;
        this.limit = 0;
        this.multiline = false;
        this.fullText = false;
        this.prefix = "";
        this.query = "";
        this.title = "";
        this.label = "";
        this.buffer = "";
        this.offset = 0;
        this.order = ParseLevel.NONE;
        this.suffix = "";
        this.strictMatch = false;
        this.book = book;
        this.chapter = chapter;
        this.verse = verse;
        this.initLists();
    }
}
