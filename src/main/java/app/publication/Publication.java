/*
 * Holds the in-memory model of one book: its ids, titles and labels, a list of Chapter pages
 * numbered from 1 with an optional introduction at number 0, the audio sections (ParseContext),
 * theme blocks and per-page media styles, plus many lists created on first use. Pages come either
 * from the blocks, where page n gets block n-1, or from a page-range spec such as "1-3 7". Each
 * new page is linked to its section and media style as it is created. Three maps index pages,
 * sections and styles by number and are cleared or refilled whenever the page set changes. Visible
 * pages, heading caches, page start times and total duration are computed on first request and
 * cached, so clearAll, refresh or clearVisiblePages has to run after content changes; later
 * members expose the same data under other names.
 */
package app.publication;

import app.access.AccessRule;
import app.audio.AudioSectionList;
import app.common.MediaFileList;
import html.HtmlConverter;
import markup.SectionKind;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AssetList;
import app.model2.AudioFile;
import app.model2.AudioFileList;
import app.model2.Catalog;
import model.Context;
import app.model2.HandlerResult;
import app.model2.LocaleEntry;
import model.MarkerList;
import app.model2.MetadataList;
import model.Phase;
import app.model2.SettingsStore;
import app.model2.TextChangeList;
import model.TextEntry;
import quiz.Quiz;
import search.TextIndex;
import app.theme.FontList;
import app.theme.FontScope;
import style.SectionStyle;
import app.theme.ThemeSettings;
import theme.ThemeTarget;
import theme.ThemeTargetList;
import app.util.FileUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Publication {

    /**
     * Lookup is by exact string match, so an extension is found only when given in lower case and
     * without its dot.
     */
    public static final Set SUPPORTED_EXTENSIONS = new HashSet<>(Arrays.asList(
        "usfm", "sfm", "sfc", "ptx", "ptw", "usx",
        "docx",
        "html", "htm",
        "cho", "chordpro", "chopro", "crd", "pro"
    ));

    /**
     * Starts empty so that parseBookId can take the id from the first "id" item; once it holds a
     * value, later "id" items leave it unchanged.
     */
    private String bookId = "";
    private String bookName = "";
    private String title;
    private String fallbackName = "";
    private String subtitle;
    private String languageName = "";
    private String primaryUrl = "";
    private String alternateUrl = "";
    private String fallbackUrl = "";
    /**
     * Null until set; hasPlanName treats null and an empty name alike.
     */
    private String planName = null;
    private String fileName = "";
    private String bookSlug = "";
    private String coverTitle;
    private String shortTitle;
    private String pageLabel;
    private String secondaryLabel;
    private String altPageLabel;
    private String altSecondaryLabel;
    /**
     * A space-separated spec such as "1-3 7" read by selectPagesFromSpec; while it is non-empty,
     * getVisiblePages returns the whole page list without filtering.
     */
    private String selectedPages;
    /**
     * The range spec parsed by parsePageNumbers; getPageRange fills it through resolvePageRange
     * when it is empty.
     */
    private String pageRange;
    /**
     * When set, resolvePageRange uses it ahead of any range derived from the book id or the
     * sections.
     */
    private String explicitPageRange;
    private Format format = Format.SFM;
    private boolean converted = false;
    private boolean ready = false;
    private boolean finalized = false;
    /**
     * These containers stay null until their getter first asks for them; the has* checks read the
     * fields directly, so asking whether one has content never creates it.
     */
    private TextItemList bookHeaders = null;
    private TextItemList majorTitles = null;
    private Introduction introduction = null;
    /**
     * Page order in this list is what getNextPage, getPreviousPage, getFirstPageEntry and the
     * timing sums follow; sortPages puts it in ascending page number.
     */
    private List pages = null;
    /**
     * Cache built by getVisiblePages; null means it must be rebuilt, which clearVisiblePages
     * forces.
     */
    private List visiblePages = null;
    /**
     * Kept in ascending section number by getOrCreateSection, so its first entry is the
     * lowest-numbered section.
     */
    private List sections = null;
    private AudioFileList annotations = null;
    /**
     * When non-empty, page n (counting from 1) is tied to the block at index n-1, both in
     * rebuildPages and in findSection.
     */
    private ThemeTargetList blocks = null;
    private Catalog notes = null;
    private AssetList illustrations = null;
    private IndexStore indexStore;
    private TextChangeList indexTable;
    private Mode mode = Mode.UNDEFINED;
    private MetadataList extras = null;
    private List extraItems = null;
    private Quiz mediaIndex;
    private TextIndex textIndex = null;
    private Platform platform = null;
    /**
     * Page number to Chapter; findPage refills it from the list after it is cleared, so an entry
     * missing here does not mean the page is missing.
     */
    private final Map pagesByNumber = new HashMap();
    /**
     * Section number to ParseContext; findSection checks this map first.
     */
    private final Map sectionsByNumber = new HashMap();
    /**
     * Page number to SectionStyle; unlike the other two maps it survives clearAll, and
     * saveMediaInfo writes page labels and images into it.
     */
    private final Map mediaByNumber = new HashMap();
    private Options options = null;
    private MarkerList markers = null;
    /**
     * First heading of each page, built by buildNotes(false); an empty list counts as not built.
     */
    private NoteList textCache;
    /**
     * The same headings as textCache, sorted by text; also rebuilt when empty.
     */
    private NoteList spanCache;
    private OutputMode outputMode = OutputMode.NONE;
    private final ThemeSettings settings = new ThemeSettings();
    private final FontList layout;
    /**
     * Starts at -1; rebuildPages sets it to the number of blocks and setPageRange to the number of
     * parsed page numbers.
     */
    private int pageCount;
    /**
     * Starts at -1; any positive value makes hasIntroduction true even when the introduction holds
     * no text.
     */
    private int startPageNumber;
    /**
     * Holds computed timings under "page-<n>" and "total-duration"; clearAll empties it so they
     * are computed again.
     */
    private final SettingsStore metrics;
    private List selectedItems;

    public Publication() {
        this.settings.setEnabled(true);
        this.layout = new FontList();
        this.layout.setFontScope(FontScope.BOOK_COLLECTION_FONTS);
        this.pageCount = -1;
        this.startPageNumber = -1;
        this.metrics = new SettingsStore();
        this.selectedItems = null;
    }

    /**
     * The static helpers accept null and answer false for it, so a caller can ask about a book
     * reference that may not be set.
     */
    public static boolean isPlanNotes(Publication pub) {
        return pub != null && pub.isPlanNotesMode();
    }

    public static boolean isQuiz(Publication pub) {
        return pub != null && pub.isQuizMode();
    }

    public static boolean isSingleFileMode(Publication pub) {
        return pub != null ? pub.isSingleFileOutput() : false;
    }

    public static boolean isSongBook(Publication pub) {
        return pub != null && pub.isSongBookMode();
    }

    public static boolean isPictureStory(Publication pub) {
        return pub != null && pub.isPictureStoryMode();
    }

    /**
     * Makes the page list match the blocks. Pages numbered outside 1..block count are removed,
     * then every block gets a page: an existing page of that number is reused and reset, a missing
     * one is created. Example: with 3 blocks and pages 2 and 5, page 5 is removed, page 2 is reset
     * and given the second block, and pages 1 and 3 are created and appended after it.
     */
    private void rebuildPages() {
        ThemeTargetList blockList = getBlocks();
        int total = blockList.size();
        // The page count follows the block count, so it becomes 0 when there are no blocks.
        this.setPageCount(total);
        if (this.pages != null) {
            List toRemove = new ArrayList();
            Iterator iterator = this.pages.iterator();

            while(iterator.hasNext()) {
                Chapter page = (Chapter)iterator.next();
                if (page.getNumber() < 1 || page.getNumber() > total) {
                    toRemove.add(page);
                }
            }

            this.pages.removeAll(toRemove);
        }

        // The indexes are cleared because the page set changed; findPage falls back to scanning
        // the list and re-adds each kept page to pagesByNumber as it finds it.
        this.clearVisiblePages();
        this.pagesByNumber.clear();
        this.sectionsByNumber.clear();
        ArrayList blocks = this.getBlocks();
        int pageIndex = 1;

        Iterator iterator = blocks.iterator();
        while(iterator.hasNext()) {
            ThemeTarget block = (ThemeTarget)iterator.next();
            Chapter page = this.getOrCreatePage(pageIndex);
            // A reused page is reset before its block is set, the same as a freshly created one.
            page.reset();
            page.setThemeTarget(block);
            // Recording the page's section here lets findSection return it without scanning the
            // section list.
            this.sectionsByNumber.put(pageIndex, page.getParseContext());
            pageIndex++;
        }

    }

    /**
     * Takes the first word of the "id" item's text and removes commas and periods from it, but
     * only while no id is set. Example: "GEN, Genesis" has its space at index 4, giving "GEN," and
     * then "GEN". Text with no space, or with a space at index 0, is used whole.
     */
    private void parseBookId(String value) {
        if (StringUtils.isEmpty(this.bookId)) {
            int index = value.indexOf(" ");
            if (index > 0) {
                this.bookId = value.substring(0, index);
            } else {
                this.bookId = value;
            }

            this.bookId = this.bookId.replace(",", "").replace(".", "");
        }

    }

    /**
     * Start time of a page in milliseconds. In single-file output it is the page's clip start in
     * the first section's timings plus one second per earlier page: page 3 with a clip at 5000
     * gives 2*1000+5000 = 7000. Otherwise it adds, for each page before it in list order, that
     * page's section duration plus one second: pages of 30000 and 20000 ms put page 3 at 52000.
     */
    private int computePageStart(int pageNumber) {
        long start;
        int count;
        if (this.isSingleFileOutput()) {
            // In single-file output getSectionFor ignores its page argument and returns the first
            // section, so null is enough here.
            ParseContext section = this.getSectionFor((Chapter)null);
            if (section != null) {
                int timeMs = 0;
                VerseWriter clip = section.getTimings().forPage(pageNumber);
                if (clip != null) {
                    timeMs = clip.getStart();
                }

                count = pageNumber - 1;
                start = (long)(count * 1000 + timeMs);
            } else {
                start = 0L;
            }

            // Clamps the result so it is never negative.
            return (int)Math.max(0L, start);
        } else {
            int pageStart = 0;
            boolean found = false;
            Iterator iterator = this.getPages().iterator();

            while(iterator.hasNext()) {
                Chapter current = (Chapter)iterator.next();
                if (current.getNumber() == pageNumber) {
                    found = true;
                    break;
                }

                ParseContext currentSection = current.getParseContext();
                if (currentSection != null) {
                    pageStart = (int)(pageStart + currentSection.getDuration());
                }

                // one second gap between consecutive pages
                pageStart += 1000;
            }

            // A page number not in the list gets 0, the same start as the first page.
            if (!found) {
                return 0;
            } else {
                return pageStart;
            }
        }
    }

    /**
     * Total playing time in milliseconds: the first section's audio-file duration in single-file
     * output, else the sum of every page's section duration, plus one second for each gap between
     * pages.
     */
    private long computeTotalDuration() {
        long total = 0L;
        if (this.isSingleFileOutput()) {
            ParseContext section = this.getSectionFor((Chapter)null);
            if (section != null) {
                total = section.getAudioFile().getDuration();
            }
        } else {
            Iterator iterator = this.getPages().iterator();
            while(iterator.hasNext()) {
                Chapter page = (Chapter)iterator.next();
                ParseContext section = page.getParseContext();
                if (section != null) {
                    total += section.getDuration();
                }
            }
        }

        // Gaps are added only when there is some audio; with three pages of 10000 ms the total is
        // 30000 + 2*1000 = 32000, while a book without audio stays at 0.
        if (total > 0L) {
            total += (long)(this.getPages().size() - 1) * 1000L;
        }

        return total;
    }

    /**
     * Appends a new Chapter, with its list position as index and the page number, and registers it
     * by number. The page is then linked to whatever findSection returns for that number and takes
     * label, image and caption from a stored media style, so data saved by saveMediaInfo comes
     * back when the page is created again.
     */
    private Chapter createPage(int page, int index) {
        Chapter viewable = new Chapter(index, page);
        this.pages.add(viewable);
        this.pagesByNumber.put(page, viewable);
        ParseContext section = this.findSection(page);
        viewable.setParseContext(section);
        SectionStyle media = this.getMediaInfo(page);
        if (media != null) {
            viewable.setLabel(media.getLabel());
            viewable.setImageFile(media.getImageFile());
            viewable.setCaption(media.getCaption());
        }

        return viewable;
    }

    /**
     * An empty cache counts as missing, so getTextCache rebuilds after clearCaches has emptied it.
     */
    private boolean hasCachedSpans() {
        return this.textCache != null && !this.textCache.isEmpty();
    }

    public static boolean isAudioOnly(Publication pub) {
        return pub != null && pub.isAudioOnlyMode();
    }

    public static boolean isSupportedBook(Publication pub) {
        return pub != null && BookHelper.isNumbered(pub.getBookId());
    }

    /**
     * Reads every number or "a-b" pair in pageRange; other characters just separate them. Example:
     * "1-3 7" gives [1, 2, 3, 7]. A reversed pair such as "5-3" adds nothing, and a repeated
     * number is added again, so "2 2" gives [2, 2]. An empty range gives an empty list.
     */
    private List parsePageNumbers() {
        List result = new ArrayList();
        if (StringUtils.isNotEmpty(this.pageRange)) {
            Pattern pattern = Pattern.compile("(\\d+)(?:-(\\d+))?");
            Matcher matcher = pattern.matcher(this.pageRange);

            while(matcher.find()) {
                String firstGroup = matcher.group(1);
                String secondGroup = matcher.group(2);
                if (StringUtils.isNotEmpty(secondGroup)) {
                    int start = StringUtils.toInt(firstGroup);
                    int end = StringUtils.toInt(secondGroup);

                    for(int i = start; i <= end; ++i) {
                        result.add(i);
                    }
                } else {
                    result.add(StringUtils.toInt(firstGroup));
                }
            }
        }

        return result;
    }

    public static boolean isConvertedPublication(Publication pub) {
        return pub != null && pub.isConverted();
    }

    /**
     * Copies each page's label, image and caption into its media style. A style is created only
     * for a page with a custom label or image or a special page; pages with none of these and no
     * style are skipped. clearAll calls this before emptying the list so createPage can restore
     * the data later.
     */
    private void saveMediaInfo() {
        Iterator iterator = this.pages.iterator();

        while(iterator.hasNext()) {
            Chapter page = (Chapter)iterator.next();
            SectionStyle media = this.getMediaInfo(page.getNumber());
            if (media == null && (page.hasCustomLabel() || page.hasCustomImage() || page.isSpecial())) {
                media = this.getOrCreateMedia(page.getNumber());
            }

            if (media != null) {
                media.setLabel(page.getLabel());
                media.setImageFile(page.getImageFile());
                media.setCaption(page.getCaption());
            }
        }
    }

    /**
     * Resolved on demand; the result can still be empty when resolvePageRange finds no explicit
     * range, no known chapter count and no sections.
     */
    public String getPageRange() {
        if (StringUtils.isEmpty(this.pageRange)) {
            this.resolvePageRange();
        }

        return this.pageRange;
    }

    public SettingsStore getMetrics() {
        return this.metrics;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Passes the phase to every enabled audio file, sections first and then blocks, and returns
     * the first result other than CONTINUE. Within a section that has several files, each enabled
     * file is called and the result is checked once the section is done, so only the last file's
     * result decides. Blocks are visited only when every section returned CONTINUE.
     */
    public HandlerResult applyHandlers(Phase phase, Context context) {
        HandlerResult result = HandlerResult.CONTINUE;
        if (this.sections != null) {
            Iterator iterator = this.sections.iterator();

            while(iterator.hasNext()) {
                ParseContext section = (ParseContext)iterator.next();
                if (section.hasMultipleFiles()) {
                    Iterator fileIterator = section.getAudioFiles().iterator();
                    while(fileIterator.hasNext()) {
                        AudioFile info = (AudioFile)fileIterator.next();
                        if (info.isEnabled()) {
                            result = info.handle(phase, context);
                        }
                    }
                } else if (section.hasAudioFile()) {
                    AudioFile info = section.getAudioFile();
                    if (info.isEnabled()) {
                        result = info.handle(phase, context);
                    }
                }

                if (result != HandlerResult.CONTINUE) {
                    break;
                }
            }
        }

        if (result == HandlerResult.CONTINUE && this.blocks != null) {
            Iterator iterator = this.blocks.iterator();

            while(iterator.hasNext()) {
                ThemeTarget block = (ThemeTarget)iterator.next();
                AudioFile info = block.getAudioFile();
                if (info.isEnabled()) {
                    result = info.handle(phase, context);
                }

                if (result != HandlerResult.CONTINUE) {
                    break;
                }
            }
        }

        return result;
    }

    public String getTitle() {
        return this.title;
    }

    public String getPageLabel() {
        return this.pageLabel;
    }

    /**
     * Uses getPlatform, so a platform derived from the primary URL counts when none is set
     * explicitly.
     */
    public boolean isLandaTroPlatform() {
        return this.getPlatform() == Platform.LANDATRO;
    }

    /**
     * Stores the computed start under "page-<n>". Because 0 is also the default for a missing key,
     * a page whose start is 0, such as the first, is computed again on every call.
     */
    public int getCachedPageStart(int pageNumber) {
        String key = "page-" + pageNumber;
        int start = this.getMetrics().getInt(key, 0);
        if (start == 0) {
            start = this.computePageStart(pageNumber);
            this.getMetrics().putInt(key, start);
        }

        return start;
    }

    /**
     * true picks the alternate label, false the normal one.
     */
    public String getPageLabelVariant(boolean page) {
        return page ? this.altPageLabel : this.pageLabel;
    }

    public boolean isGlossary() {
        return this.mode == Mode.GLOSSARY;
    }

    /**
     * Creates the list on first use, so callers such as rebuildPages always get a list; hasBlocks,
     * by contrast, does not create it.
     */
    public ThemeTargetList getBlocks() {
        if (this.blocks == null) {
            this.blocks = new ThemeTargetList();
        }

        return this.blocks;
    }

    public String getSecondaryLabel() {
        return this.secondaryLabel;
    }

    public boolean isHtml5Module() {
        return this.getMode() == Mode.HTML5_MODULE;
    }

    public String getSubtitle() {
        return this.subtitle;
    }

    public String getSecondaryLabelVariant(boolean page) {
        return page ? this.altSecondaryLabel : this.secondaryLabel;
    }

    /**
     * The && binds first: there is content when the page list is non-empty, or when an
     * introduction object exists, even one without text.
     */
    public boolean hasContent() {
        return this.pages != null && !this.pages.isEmpty() || this.introduction != null;
    }

    public String getShortTitle() {
        return this.shortTitle;
    }

    /**
     * Makes one Note per heading item tagged "s", "s1" or "zs" with non-empty text, carrying the
     * page number and label. A "\zbr" marker, with or without a space before it, is replaced by a
     * space, so "Day\zbrOne" becomes "Day One". With all false, each page stops at its first
     * heading-tagged item even if that item's text is empty, so a page gives at most one note.
     */
    public NoteList buildNotes(boolean all) {
        NoteList items = new NoteList();
        if (this.pages != null) {
            Iterator pageIterator = this.pages.iterator();

            while(pageIterator.hasNext()) {
                Chapter page = (Chapter)pageIterator.next();
                Iterator itemIterator = page.getTextItems().iterator();

                while(itemIterator.hasNext()) {
                    TextItem item = (TextItem)itemIterator.next();
                    String tag = item.getTag();
                    if (tag.equals("s") || tag.equals("s1") || tag.equals("zs")) {
                        String text = item.getText();
                        if (StringUtils.isNotEmpty(text)) {
                            String updated = text.replace(" \\zbr", " ").replace("\\zbr", " ");
                            Note note = new Note();
                            note.setNumber(page.getNumber());
                            note.setLabel(page.getLabel());
                            note.setText(updated);
                            items.add(note);
                        }

                        if (!all) {
                            break;
                        }
                    }
                }
            }
        }

        return items;
    }

    public boolean isFinalized() {
        return this.finalized;
    }

    /**
     * Prefixes the group and turns spaces into underscores: "My Group" becomes
     * "Book_Group_My_Group"; an empty or null group gives "".
     */
    public String makeBookGroupId(String bookGroup) {
        String bookGroupId = "";
        if (StringUtils.isNotEmpty(bookGroup)) {
            bookGroupId = "Book_Group_" + bookGroup;
            bookGroupId = bookGroupId.replace(" ", "_");
        }

        return bookGroupId;
    }

    /**
     * Built with one heading per page, so the cache holds first headings only.
     */
    public NoteList getTextCache() {
        if (!this.hasCachedSpans()) {
            this.textCache = this.buildNotes(false);
        }

        return this.textCache;
    }

    public boolean isPlanNotesMode() {
        return this.getMode() == Mode.PLAN_NOTES;
    }

    public String getBookId() {
        return this.bookId;
    }

    /** The book's headings (its songs, in a song book) in the order of their text. */
    public NoteList getSpanCache() {
        // Sorts a copy case-insensitively, so the order of textCache itself stays by page.
        if (this.spanCache == null || this.spanCache.isEmpty()) {
            NoteList sorted = new NoteList();
            sorted.addAll(this.getTextCache());
            Collections.sort(sorted, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    return ((Note) a).getText().compareToIgnoreCase(((Note) b).getText());
                }
            });
            this.spanCache = sorted;
        }
        return this.spanCache;
    }

    /**
     * An explicit platform is used unless it is null or NONE; otherwise the platform is derived
     * from the primary URL on every call.
     */
    public Platform getPlatform() {
        return this.hasPlatform() ? this.platform : Platform.fromUrl(this.getPrimaryUrl());
    }

    public String getFallbackUrl() {
        return this.fallbackUrl;
    }

    public boolean isQuizMode() {
        return this.mode == Mode.QUIZ;
    }

    public Mode getMode() {
        return this.mode;
    }

    public OutputMode getOutputMode() {
        return this.outputMode;
    }

    public TextChangeList getIndexTable() {
        if (this.indexTable == null) {
            this.indexTable = new TextChangeList();
        }

        return this.indexTable;
    }

    public ThemeSettings getSettings() {
        return this.settings;
    }

    /**
     * Single-file output requires picture-story mode as well as the SINGLE_FILE output mode; in
     * any other mode the book is never treated as one file.
     */
    public boolean isSingleFileOutput() {
        return this.isPictureStoryMode() && this.getOutputMode() == OutputMode.SINGLE_FILE;
    }

    /**
     * Number 0 or below means the introduction, returned as held, without creating one. A positive
     * number is looked up in the map; on a miss the page list is scanned and a hit is stored in
     * the map for next time. The scan also runs for a number of 0 or below when no introduction
     * exists.
     */
    public Chapter findPage(int pageNumber) {
        Chapter page = pageNumber > 0 ? (Chapter)this.pagesByNumber.get(pageNumber) : this.introduction;
        if (page == null && this.pages != null) {
            Iterator iterator = this.pages.iterator();

            while(iterator.hasNext()) {
                Chapter current = (Chapter)iterator.next();
                if (current.getNumber() == pageNumber) {
                    page = current;
                    this.pagesByNumber.put(pageNumber, current);
                    break;
                }
            }
        }

        return page;
    }

    public String getBookSlug() {
        return this.bookSlug;
    }

    public SectionStyle getMediaInfo(int pageNumber) {
        return (SectionStyle)this.mediaByNumber.get(pageNumber);
    }

    public String getPlanName() {
        return this.planName;
    }

    public boolean isSongBookMode() {
        return this.mode == Mode.SONG_BOOK;
    }

    public int getPageCount() {
        return this.pageCount;
    }

    public TextItemList getMajorTitles() {
        if (this.majorTitles == null) {
            this.majorTitles = new TextItemList();
        }

        return this.majorTitles;
    }

    public String getCoverTitle() {
        return this.coverTitle;
    }

    /**
     * Cached under "total-duration" as an int; a total of 0 is computed again on every call.
     */
    public long getTotalDuration() {
        long total = (long)this.getMetrics().getInt("total-duration", 0);
        if (total == 0L) {
            total = this.computeTotalDuration();
            this.getMetrics().putInt("total-duration", (int)total);
        }

        return total;
    }

    public boolean isPictureStoryMode() {
        return this.mode == Mode.PICTURE_STORY;
    }

    /**
     * Joins the visible page numbers into ranges: runs of consecutive numbers become "a-b" and
     * groups are separated by spaces. Example: pages 1, 2, 3, 5, 7, 8 give "1-3 5 7-8". A start
     * and end both at 0 mark that no group has begun, and with no visible pages the result is "0".
     */
    public String formatPageRanges() {
        StringBuilder result = new StringBuilder();
        int start = 0;
        int end = 0;
        List values = this.getVisiblePages();
        if (values != null) {
            Iterator iterator = values.iterator();

            while(iterator.hasNext()) {
                Chapter page = (Chapter)iterator.next();
                if (start == 0 && end == 0) {
                    start = page.getNumber();
                    end = page.getNumber();
                } else if (page.getNumber() == end + 1) {
                    end = page.getNumber();
                } else {
                    if (result.length() > 0) {
                        result.append(" ");
                    }

                    result.append(start);
                    if (end > start) {
                        result.append("-");
                        result.append(end);
                    }

                    start = page.getNumber();
                    end = page.getNumber();
                }
            }
        }

        if (result.length() > 0) {
            result.append(" ");
        }

        // The last open group is written after the loop, since the loop writes a group only when
        // the next page breaks the run.
        result.append(start);
        if (end > start) {
            result.append("-");
            result.append(end);
        }

        return result.toString();
    }

    /**
     * Built for the book id at the time of the first call; a later change of id does not reach an
     * index that already exists.
     */
    public TextIndex getTextIndex() {
        if (this.textIndex == null) {
            this.textIndex = new TextIndex(this.getBookId());
        }

        return this.textIndex;
    }

    public List getPages() {
        if (this.pages == null) {
            this.pages = new ArrayList();
        }

        return this.pages;
    }

    public boolean hasLanguageName() {
        return StringUtils.isNotEmpty(this.languageName);
    }

    public boolean isBloomPlayer() {
        return this.getMode() == Mode.BLOOM_PLAYER;
    }

    public Format getFormat() {
        return this.format;
    }

    public boolean hasExtraItems() {
        return this.extraItems != null && !this.extraItems.isEmpty();
    }

    /**
     * With blocks, pages follow the blocks through rebuildPages. Otherwise only pages whose
     * numbers are in pageRange are kept, missing numbers get new pages, and each listed page is
     * detached from any block. An empty or unset range parses to no numbers, so every page is
     * removed.
     */
    public void selectPages() {
        if (this.hasBlocks()) {
            this.rebuildPages();
        } else {
            List numbers = this.parsePageNumbers();
            if (this.pages != null) {
                List toRemove = new ArrayList();
                Iterator iterator = this.pages.iterator();

                while(iterator.hasNext()) {
                    Chapter page = (Chapter)iterator.next();
                    if (!numbers.contains(page.getNumber())) {
                        toRemove.add(page);
                    }
                }

                this.pages.removeAll(toRemove);
            }

            // The page set changed, so the visible list and the number index are dropped; findPage
            // refills the index while pages are looked up below.
            this.clearVisiblePages();
            this.pagesByNumber.clear();
            Iterator iterator = numbers.iterator();

            while(iterator.hasNext()) {
                int value = (Integer)iterator.next();
                this.getOrCreatePage(value).setThemeTarget((ThemeTarget)null);
            }

        }
    }

    public List getSelectedItems() {
        return this.selectedItems;
    }

    public boolean hasMarkers() {
        return this.markers != null && !this.markers.isEmpty();
    }

    public Options getOptions() {
        if (this.options == null) {
            this.options = new Options();
        }

        return this.options;
    }

    /**
     * True when there are blocks or any page has audio; otherwise, when an introduction counts,
     * its audio decides. The introduction is asked only after hasIntroduction, so this check never
     * creates one.
     */
    public boolean isIntroductionRequired() {
        boolean hasStartPage = false;
        if (this.hasBlocks()) {
            hasStartPage = true;
        } else {
            Iterator iterator = this.getPages().iterator();

            while(iterator.hasNext()) {
                Chapter page = (Chapter)iterator.next();
                if (page.hasAudio()) {
                    hasStartPage = true;
                    break;
                }
            }
        }

        if (!hasStartPage && this.hasIntroduction()) {
            hasStartPage = this.getIntroductionEntry().hasAudio();
        }

        return hasStartPage;
    }

    public void setLanguageName(String name) {
        this.languageName = name;
    }

    public Catalog getNotes() {
        if (this.notes == null) {
            this.notes = new Catalog();
        }

        return this.notes;
    }

    public boolean hasAnnotations() {
        return this.annotations != null && !this.annotations.isEmpty();
    }

    /**
     * Also sets pageCount to the number of parsed numbers, duplicates included: "1-3 3" gives 4.
     */
    public void setPageRange(String pageRange) {
        this.pageRange = pageRange;
        int count = this.parsePageNumbers().size();
        this.setPageCount(count);
    }

    public String getPrimaryUrl() {
        return this.primaryUrl;
    }

    /**
     * True when any section is active or, failing that, any block's audio file is enabled; blocks
     * are checked only if no section matched.
     */
    public boolean hasTextualContent() {
        boolean found = false;
        if (this.sections != null) {
            Iterator iterator = this.sections.iterator();

            while(iterator.hasNext()) {
                ParseContext section = (ParseContext)iterator.next();
                if (section.isActive()) {
                    found = true;
                    break;
                }
            }
        }

        if (!found && this.blocks != null) {
            Iterator iterator = this.blocks.iterator();

            while(iterator.hasNext()) {
                ThemeTarget block = (ThemeTarget)iterator.next();
                if (block.getAudioFile().isEnabled()) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The alternate URL is used only when asked for and the book is in neither the BLOOM_PLAYER
     * nor the HTML5_MODULE mode; otherwise the primary URL is returned.
     */
    public String getUrl(boolean alt) {
        return alt && !this.isBloomPlayer() && !this.isHtml5Module() ? this.alternateUrl : this.primaryUrl;
    }

    public boolean hasTitle() {
        return StringUtils.isNotEmpty(this.title);
    }

    public void setConverted(boolean converted) {
        this.converted = converted;
    }

    public String getPageTitle(int page) {
        return this.getPageTitle(page, false);
    }

    public boolean hasBlocks() {
        return this.blocks != null && !this.blocks.isEmpty();
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * Builds a page-specific address from the URL chosen by getUrl; an empty URL gives "", and
     * quiz mode returns the URL unchanged for every page.
     */
    public String getPageTitle(int page, boolean alt) {
        String base = this.getUrl(alt);
        if (StringUtils.isNotEmpty(base)) {
            if (this.isQuizMode()) {
                return base;
            }

            // the padded page number is shifted character by character, reversed and prefixed to the base
            String pageNumber = StringUtils.padNumber(page, 3);
            StringBuilder builder = new StringBuilder();

            // Characters at even positions are raised by 20, those at odd positions by 50. If the
            // padded number were "012", '0' becomes 'D', '1' becomes 'c' and '2' becomes 'F';
            // reversing gives "FcD", which is followed by the base.
            for(int i = 0; i < pageNumber.length(); ++i) {
                char current = pageNumber.charAt(i);
                if (i % 2 == 0) {
                    builder.append((char)(current + 20));
                } else {
                    builder.append((char)(current + 50));
                }
            }

            builder.reverse();
            builder.append(base);
            return builder.toString();
        } else {
            return "";
        }
    }

    /**
     * Checks the sections first and the blocks only if no section has that kind.
     */
    public boolean hasSectionOfType(AssetKind type) {
        boolean found = false;
        if (this.sections != null) {
            Iterator iterator = this.sections.iterator();

            while(iterator.hasNext()) {
                ParseContext section = (ParseContext)iterator.next();
                if (section.hasKind(type)) {
                    found = true;
                    break;
                }
            }
        }

        if (!found && this.blocks != null) {
            Iterator iterator = this.blocks.iterator();

            while(iterator.hasNext()) {
                ThemeTarget block = (ThemeTarget)iterator.next();
                if (block.getAudioFile().getKind() == type) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public void setShortTitle(String shortTitle) {
        this.shortTitle = shortTitle;
    }

    /**
     * Since sections are sorted by number, this is the lowest-numbered section, or null when there
     * are none.
     */
    public ParseContext getFirstSection() {
        List result = this.getSections();
        return !result.isEmpty() ? (ParseContext)result.get(0) : null;
    }

    public boolean hasTitleSection() {
        boolean found = false;
        if (this.sections != null) {
            Iterator iterator = this.sections.iterator();

            while(iterator.hasNext()) {
                ParseContext section = (ParseContext)iterator.next();
                if (section.isTitle()) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    public void setBookId(String bookId) {
        this.bookId = bookId;
    }

    public ParseContext getSection(int pageNumber) {
        return this.getOrCreateSection(pageNumber, "");
    }

    public Chapter getFirstPageEntry() {
        if (this.pages == null) {
            return null;
        } else {
            return !this.pages.isEmpty() ? (Chapter)this.pages.get(0) : null;
        }
    }

    public boolean hasFlaggedSection() {
        boolean found = false;
        if (this.sections != null) {
            Iterator iterator = this.sections.iterator();

            while(iterator.hasNext()) {
                ParseContext section = (ParseContext)iterator.next();
                if (section.isFlagged()) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Returns the section for a number, creating it when missing and inserting it before the first
     * higher-numbered one so the list stays sorted: with sections 1 and 4, asking for 3 inserts at
     * index 1, giving 1, 3, 4. The audio file's type is set to the given type even for an existing
     * section, so getSection resets it to "".
     */
    public ParseContext getOrCreateSection(int pageNumber, String type) {
        List sections = this.getSections();
        int index = 0;
        boolean match = false;
        ParseContext section = null;

        // sections are kept sorted by page number
        for(Iterator iterator = sections.iterator(); iterator.hasNext(); ++index) {
            section = (ParseContext)iterator.next();
            if (section.getNumber() == pageNumber) {
                match = true;
                break;
            }

            if (section.getNumber() > pageNumber) {
                section = new ParseContext();
                sections.add(index, section);
                match = true;
                break;
            }
        }

        if (!match) {
            section = new ParseContext();
            sections.add(section);
        }

        // Set on both found and new sections, so a new one gets its number before it is linked to
        // the page and indexed.
        section.setNumber(pageNumber);
        section.getAudioFile().setType(type);
        Chapter page = this.findPage(pageNumber);
        // A page that already exists is linked to the section; a page created later gets it
        // through findSection in createPage.
        if (page != null) {
            page.setParseContext(section);
        }

        this.sectionsByNumber.put(pageNumber, section);
        return section;
    }

    public int getFirstPageNumber() {
        Chapter start = this.getFirstPageEntry();
        return start != null ? start.getNumber() : 0;
    }

    public boolean hasSubtitle() {
        return StringUtils.isNotEmpty(this.subtitle);
    }

    public void setPlatform(Platform platform) {
        this.platform = platform;
    }

    /**
     * Creates pages for every number in the space-separated spec: a part with "-" creates each
     * page from its start to its end, any other part creates one page. Existing pages are kept and
     * none are removed, and new pages are appended in the order the spec lists them.
     */
    public void selectPagesFromSpec() {
        if (StringUtils.isNotEmpty(this.selectedPages)) {
            Iterator iterator = StringUtils.split(this.selectedPages, ' ').iterator();

            while(iterator.hasNext()) {
                String part = (String)iterator.next();
                if (part.contains("-")) {
                    int start = StringUtils.parseRangeStart(part);
                    int end = StringUtils.parseRangeEnd(part);

                    for(int i = start; i <= end; ++i) {
                        this.getOrCreatePage(i);
                    }
                } else {
                    this.getOrCreatePage(StringUtils.parseRangeStart(part));
                }
            }

        }
    }

    /**
     * Prefers the introduction when it counts, else the first page in list order.
     */
    public Chapter getLeadingPage() {
        if (this.hasIntroduction()) {
            return this.getIntroductionEntry();
        } else {
            return this.getFirstPageEntry();
        }
    }

    public boolean hasShortTitle() {
        return StringUtils.isNotEmpty(this.shortTitle);
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    /**
     * Stores a text item according to its kinds and returns it; null is returned only when both
     * tag and text are empty. An "id" item sets the book id and is not stored. Kinds are checked
     * in a fixed order, so an item marked as a comment is never stored even when it has other
     * kinds. Items of any other kind are returned unstored.
     */
    public TextItem addTextItem(Chapter page, String tag, EnumSet kinds, String text) {
        if (tag.isEmpty() && text.isEmpty()) {
            return null;
        } else {
            TextItem item = new TextItem(tag, "", text);
            if (tag.equals("id")) {
                this.parseBookId(text);
                return item;
            } else {
                if (kinds.contains(SectionKind.COMMENT)) {
                    return item;
                } else if (kinds.contains(SectionKind.INTRODUCTION)) {
                    // Introduction text goes to the given page once a page list exists, else to
                    // the introduction, which is created if needed.
                    if (this.hasPageList() && page != null) {
                        page.addTextItem(item);
                        return item;
                    } else {
                        this.getIntroductionEntry().addTextItem(item);
                        return item;
                    }
                } else if (kinds.contains(SectionKind.BOOK_HEADER)) {
                    this.getBookHeaders().add(item);
                    return item;
                } else if (kinds.contains(SectionKind.MAJOR_TITLE)) {
                    // A major title goes to the given page when there is a page list, else to an
                    // introduction that already counts, else to the book-level list.
                    if (this.hasPageList() && page != null) {
                        page.addTextItem(item);
                        return item;
                    } else if (this.hasIntroduction()) {
                        this.getIntroductionEntry().addTextItem(item);
                        return item;
                    } else {
                        this.getMajorTitles().add(item);
                        return item;
                    }
                } else {
                    return item;
                }
            }
        }
    }

    /**
     * Null both when the page list was never created and when no page is visible.
     */
    public Chapter getFirstVisiblePage() {
        List visible = this.getVisiblePages();
        return visible == null ? null : (!visible.isEmpty() ? (Chapter)visible.get(0) : null);
    }

    public boolean hasIndexEntries() {
        return this.indexTable != null && !this.indexTable.isEmpty();
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void initIndexStore() {
        this.indexStore = new IndexStore();
    }

    public FontList getLayout() {
        return this.layout;
    }

    private final app.config.FontSelection fontSelection = new app.config.FontSelection();

    /** The fonts the book offers and the one the reader picked (saved as "font-<collection>-<book>"). */
    public app.config.FontSelection getFontSelection() {
        return fontSelection;
    }

    /** A book whose property "up-navigation" is set goes back to the contents with the up arrow. */
    public static boolean showsUpNavigation(Publication book) {
        // Reads the flag from the same catalog that getNotes and getProperties return.
        return book != null && book.getProperties().getBoolean("up-navigation");
    }

    public boolean hasPageList() {
        return this.pages != null && !this.pages.isEmpty();
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
    }

    public void setCoverTitle(String coverTitle) {
        this.coverTitle = coverTitle;
    }

    public boolean hasCoverTitle() {
        return StringUtils.isNotEmpty(this.coverTitle);
    }

    /**
     * Applies the markers without any media asset.
     */
    public void applyDefaults() {
        this.applyMarkers((Asset)null);
    }

    public IndexStore getIndexStore() {
        if (this.indexStore == null) {
            this.initIndexStore();
        }

        return this.indexStore;
    }

    public boolean hasOptions() {
        return this.options != null;
    }

    /**
     * Places the text of each included marker. In HTML format, text the converter accepts is
     * converted into this book with the given media, and the book is marked converted; any other
     * text becomes the content of the page named by the marker's chapter id. Afterwards every
     * stored media style gets a page and the list is sorted by number.
     */
    public void applyMarkers(Asset media) {
        Iterator markerIterator = this.getMarkers().iterator();

        while(markerIterator.hasNext()) {
            TextEntry marker = (TextEntry)markerIterator.next();
            if (marker.isIncluded()) {
                String text = marker.getText();
                if (text != null) {
                    if (this.format == Format.HTML && HtmlConverter.canConvert(text)) {
                        HtmlConverter converter = new HtmlConverter(this);
                        converter.convert(text, media);
                        this.converted = true;
                    } else {
                        // getPageFromString sends a chapter id read as 0 to page 1 and creates the
                        // page when missing.
                        Chapter page = this.getPageFromString(marker.getChapterId());
                        page.setContent(text);
                    }
                }
            }
        }

        // Styles saved by saveMediaInfo outlive clearAll, so their pages are created again here
        // even when no marker names them.
        Iterator styleIterator = this.mediaByNumber.values().iterator();

        while(styleIterator.hasNext()) {
            SectionStyle style = (SectionStyle)styleIterator.next();
            this.getOrCreatePage(style.getPageNumber());
        }

        this.sortPages();
    }

    public void setSelectedPages(String selectedPages) {
        this.selectedPages = selectedPages;
    }

    /** The chapters chosen for the book, as a spec such as "1-3 7"; null when none are. */
    public String getSelectedPages() {
        return this.selectedPages;
    }

    public TextItemList getBookHeaders() {
        if (this.bookHeaders == null) {
            this.bookHeaders = new TextItemList();
        }

        return this.bookHeaders;
    }

    public String getFileName() {
        return this.fileName;
    }

    public boolean hasPlatform() {
        return this.platform != null && this.platform != Platform.NONE;
    }

    public void setFormat(Format format) {
        this.format = format;
    }

    public AssetList getIllustrations() {
        if (this.illustrations == null) {
            this.illustrations = new AssetList("illustration");
        }

        return this.illustrations;
    }

    public boolean hasIndexStore() {
        return this.indexStore != null;
    }

    public void setSelectedItems(List pages) {
        this.selectedItems = pages;
    }

    /**
     * Empties the book's content but keeps its ids, titles, settings, sections and media styles.
     * saveMediaInfo runs before the pages are cleared so their labels and images survive in
     * mediaByNumber. Metrics are cleared so page starts and total duration are computed afresh.
     */
    public void clearAll() {
        if (this.bookHeaders != null) {
            this.bookHeaders.clear();
        }

        if (this.majorTitles != null) {
            this.majorTitles.clear();
        }

        if (this.introduction != null) {
            this.introduction.release();
            this.introduction = null;
        }

        if (this.pages != null) {
            this.saveMediaInfo();
            this.pages.clear();
        }

        if (this.markers != null) {
            this.markers.reset();
        }

        this.pagesByNumber.clear();
        this.metrics.clear();
        this.clearVisiblePages();
        this.clearCaches();
        if (this.mediaIndex != null) {
            this.mediaIndex.reset();
        }

    }

    public int getStartPageNumber() {
        return this.startPageNumber;
    }

    public boolean hasFileName() {
        return StringUtils.isNotEmpty(this.fileName);
    }

    public void setPrimaryUrl(String url) {
        this.primaryUrl = url;
    }

    public void clearVisiblePages() {
        this.visiblePages = null;
    }

    /**
     * Creates the introduction on first use and links it to the section numbered 0.
     */
    public Introduction getIntroductionEntry() {
        if (this.introduction == null) {
            this.introduction = new Introduction();
            this.introduction.setParseContext(this.findSection(0));
        }

        return this.introduction;
    }

    public boolean hasIllustrations() {
        return this.illustrations != null && !this.illustrations.isEmpty();
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void clearCaches() {
        if (this.textCache != null) {
            this.textCache.clear();
        }

        if (this.spanCache != null) {
            this.spanCache.clear();
        }

    }

    public Chapter getLastPage() {
        return this.hasPageList() ? (Chapter)this.pages.get(this.pages.size() - 1) : null;
    }

    /**
     * The introduction counts when a positive start page is set or when it holds text items; an
     * introduction object with neither does not count.
     */
    public boolean hasIntroduction() {
        if (this.startPageNumber <= 0 && (this.introduction == null || this.introduction.getTextItems().isEmpty())) {
            return false;
        } else {
            return true;
        }
    }

    public void setStartPageNumber(int startPageNumber) {
        this.startPageNumber = startPageNumber;
    }

    public int getLastPageNumber() {
        Chapter end = this.getLastPage();
        return end != null ? end.getNumber() : 0;
    }

    public boolean hasEmbeddedData() {
        return this.extras != null;
    }

    public void setFinalized(boolean finalized) {
        this.finalized = finalized;
    }

    public void refreshPages() {
        if (this.pages != null) {
            Iterator iterator = this.pages.iterator();

            while(iterator.hasNext()) {
                Chapter page = (Chapter)iterator.next();
                page.refresh();
            }
        }

        if (this.introduction != null) {
            this.introduction.refresh();
        }

    }

    public MetadataList getExtras() {
        if (this.extras == null) {
            this.extras = new MetadataList();
        }

        return this.extras;
    }

    /**
     * Only visible pages count, so a hidden page gives false outside the modes that show hidden
     * pages.
     */
    public boolean containsPage(int pageNumber) {
        List values = this.getVisiblePages();
        if (values != null) {
            Iterator iterator = values.iterator();

            do {
                if (!iterator.hasNext()) {
                    break;
                }

                Chapter page = (Chapter)iterator.next();
                if (page.getNumber() == pageNumber) {
                    return true;
                }
            } while(true);
        }

        return false;
    }

    public void setBookName(String book) {
        this.bookName = book;
    }

    public String getLanguageName() {
        return this.languageName;
    }

    public String getBookName() {
        return this.bookName;
    }

    public boolean hasExplicitPageRange() {
        return StringUtils.isNotEmpty(this.explicitPageRange);
    }

    public void setExplicitPageRange(String explicitPageRange) {
        this.explicitPageRange = explicitPageRange;
    }

    public List getExtraItems() {
        if (this.extraItems == null) {
            this.extraItems = new ArrayList();
        }

        return this.extraItems;
    }

    /**
     * Follows list order; the last page, or null, gives null. A page not in the list has index -1
     * and so yields the first page.
     */
    public Chapter getNextPage(Chapter current) {
        if (current != null) {
            int index = this.pages.indexOf(current);
            if (index < this.pages.size() - 1) {
                return (Chapter)this.pages.get(index + 1);
            }
        }

        return null;
    }

    /**
     * True as soon as one page is special; an unset page list gives false.
     */
    public boolean hasSpecialPage() {
        boolean result = false;
        if (this.pages != null) {
            Iterator iterator = this.pages.iterator();

            while(iterator.hasNext()) {
                Chapter page = (Chapter)iterator.next();
                if (page.isSpecial()) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    public void setPageLabel(String pageLabel) {
        this.pageLabel = FileUtils.normalize(pageLabel);
    }

    public MarkerList getMarkers() {
        if (this.markers == null) {
            this.markers = new MarkerList();
        }

        return this.markers;
    }

    public int getVisiblePageCount() {
        List values = this.getVisiblePages();
        return values != null ? values.size() : 0;
    }

    public void setSecondaryLabel(String secondaryLabel) {
        this.secondaryLabel = FileUtils.normalize(secondaryLabel);
    }

    public AudioFileList getAnnotations() {
        if (this.annotations == null) {
            this.annotations = new AudioFileList();
        }

        return this.annotations;
    }

    /**
     * Built once and cached until clearVisiblePages. With selectedPages set, the result is the
     * page list object itself. Otherwise audio-only mode keeps pages with audio or narration, and
     * other modes keep pages that are not hidden; the BLOOM_PLAYER, QUIZ and HTML5_MODULE modes
     * keep hidden pages too. Null when no page list exists.
     */
    public List getVisiblePages() {
        if (this.visiblePages == null && this.pages != null) {
            if (StringUtils.isNotEmpty(this.selectedPages)) {
                this.visiblePages = this.pages;
            } else {
                this.visiblePages = new ArrayList();
                Iterator iterator = this.pages.iterator();

                while(iterator.hasNext()) {
                    Chapter page = (Chapter)iterator.next();
                    if (this.isAudioOnlyMode()) {
                        if (page.hasAudio() || page.hasNarration()) {
                            this.visiblePages.add(page);
                        }
                    } else if (!page.isHidden() || this.isBloomPlayer() || this.isQuizMode() || this.isHtml5Module()) {
                        this.visiblePages.add(page);
                    }
                }
            }
        }

        return this.visiblePages;
    }

    public boolean hasPlanName() {
        return StringUtils.isNotEmpty(this.planName);
    }

    public void setTextCache(NoteList items) {
        this.textCache = items;
    }

    /**
     * Counts active sections and blocks whose audio file is enabled; hasAudio is true when this is
     * above 0.
     */
    public int countActiveItems() {
        int result = 0;
        Iterator iterator;
        if (this.sections != null) {
            iterator = this.sections.iterator();

            while(iterator.hasNext()) {
                ParseContext section = (ParseContext)iterator.next();
                if (section.isActive()) {
                    ++result;
                }
            }
        }

        if (this.blocks != null) {
            iterator = this.blocks.iterator();

            while(iterator.hasNext()) {
                ThemeTarget block = (ThemeTarget)iterator.next();
                if (block.getAudioFile().isEnabled()) {
                    ++result;
                }
            }
        }

        return result;
    }

    /**
     * A new page's index is the list size before it is added, so it matches its position only when
     * appended last.
     */
    public Chapter getOrCreatePage(int pageNumber) {
        Chapter page = this.findPage(pageNumber);
        if (page == null) {
            page = this.createPage(pageNumber, this.getPages().size());
        }

        return page;
    }

    public boolean hasMarkedPage() {
        Iterator iterator = this.pages.iterator();

        while(iterator.hasNext()) {
            Chapter page = (Chapter)iterator.next();
            if (page.isMarked()) {
                return true;
            }
        }

        return false;
    }

    public void setSpanCache(NoteList items) {
        this.spanCache = items;
    }

    /**
     * The page's own audio file is preferred; without one, the section found for the number is
     * used, and null means neither exists.
     */
    public AudioFile getPageOptions(int pageNumber) {
        Chapter page = this.findPage(pageNumber);
        AudioFile info = null;
        if (page != null) {
            info = page.getAudioFile();
        }

        if (info == null) {
            ParseContext section = this.findSection(pageNumber);
            if (section != null) {
                info = section.getAudioFile();
            }
        }

        return info;
    }

    /**
     * A value read as 0 becomes page 1, and the page is created when missing.
     */
    public Chapter getPageFromString(String value) {
        int number = StringUtils.toInt(value);
        if (number == 0) {
            number = 1;
        }

        return this.getOrCreatePage(number);
    }

    public boolean hasTextIndex() {
        return this.textIndex != null;
    }

    public void setFallbackUrl(String url) {
        this.fallbackUrl = url;
    }

    /**
     * Counts audio files that are available, whereas countActiveItems counts active sections and
     * enabled block files, so the two totals can differ.
     */
    public int countActiveSections() {
        int result = 0;
        Iterator iterator;
        if (this.sections != null) {
            iterator = this.sections.iterator();

            while(iterator.hasNext()) {
                ParseContext section = (ParseContext)iterator.next();
                AudioFile info = section.getAudioFile();
                if (info.isAvailable()) {
                    ++result;
                }
            }
        }

        if (this.blocks != null) {
            iterator = this.blocks.iterator();

            while(iterator.hasNext()) {
                ThemeTarget block = (ThemeTarget)iterator.next();
                AudioFile info = block.getAudioFile();
                if (info.isAvailable()) {
                    ++result;
                }
            }
        }

        return result;
    }

    /**
     * Creates and stores a style for the number when none exists, so a second call returns the
     * same object.
     */
    public SectionStyle getOrCreateMedia(int pageNumber) {
        SectionStyle media = this.getMediaInfo(pageNumber);
        if (media == null) {
            media = new SectionStyle(pageNumber);
            this.mediaByNumber.put(pageNumber, media);
        }

        return media;
    }

    public boolean isAudioOnlyMode() {
        return this.mode == Mode.AUDIO_ONLY;
    }

    public void setOutputMode(OutputMode outputMode) {
        this.outputMode = outputMode;
    }

    /**
     * Looks for the section in four places in order: the section index, the section of an indexed
     * page, a scan of the section list, and finally the blocks. For a number from 1 to the block
     * count a new section bound to block n-1 is made but not stored, so each such call returns a
     * new object. With 2 blocks, 2 uses the block at index 1 and 3 gives null.
     */
    public ParseContext findSection(int pageNumber) {
        ParseContext section = (ParseContext)this.sectionsByNumber.get(pageNumber);
        if (section == null) {
            Chapter page = (Chapter)this.pagesByNumber.get(pageNumber);
            if (page != null) {
                section = page.getParseContext();
            }
        }

        if (section == null && this.sections != null) {
            Iterator iterator = this.sections.iterator();

            while(iterator.hasNext()) {
                ParseContext candidate = (ParseContext)iterator.next();
                if (candidate.getNumber() == pageNumber) {
                    section = candidate;
                    break;
                }
            }
        }

        if (section == null && this.blocks != null && pageNumber > 0 && pageNumber <= this.blocks.size()) {
            section = new ParseContext();
            section.setNumber(pageNumber);
            section.setThemeTarget((ThemeTarget)this.blocks.get(pageNumber - 1));
        }

        return section;
    }

    /**
     * Counts the listed pages plus one when the introduction counts.
     */
    public int getTotalPageCount() {
        int count = this.pages != null ? this.pages.size() : 0;
        if (this.hasIntroduction()) {
            ++count;
        }

        return count;
    }

    public void setBookSlug(String slug) {
        this.bookSlug = slug;
    }

    /**
     * A page's own section is used only when the page has audio; otherwise, in single-file output,
     * the first section stands in for it.
     */
    public ParseContext getSectionOf(Chapter page) {
        ParseContext result = null;
        if (page != null && page.hasAudio()) {
            result = page.getParseContext();
        }

        if (result == null && this.isSingleFileOutput()) {
            result = this.getFirstSection();
        }

        return result;
    }

    /**
     * Returns the highest page number p from 1 to the page count whose start is at or before the
     * time. With starts 0, 31000 and 52000, a time of 40000 gives 2. It tests numbers 1..size
     * rather than the listed pages, and an empty list gives 0.
     */
    public int pageForTime(long timeMs) {
        List pages = this.getPages();
        int number = 0;
        int totalPages = pages.size();

        for(int pageNo = 1; pageNo <= totalPages; ++pageNo) {
            if (timeMs >= (long)this.getCachedPageStart(pageNo)) {
                number = pageNo;
            }
        }

        return number;
    }

    /**
     * Returns the same BookHelper.isNumbered test on the book id that isSupportedBook uses.
     */
    public boolean isRightToLeft() {
        return BookHelper.isNumbered(this.getBookId());
    }

    public void setPlanName(String planName) {
        this.planName = planName;
    }

    /**
     * In single-file output every page shares the first section; otherwise the page's own section
     * is used when it has audio.
     */
    public ParseContext getSectionFor(Chapter page) {
        ParseContext result = null;
        if (this.isSingleFileOutput()) {
            result = this.getFirstSection();
        } else {
            result = this.getSectionOf(page);
        }

        return result;
    }

    public String getExplicitPageRange() {
        return this.explicitPageRange;
    }

    /**
     * Sorting by number keeps pages with the same number in their current order, as
     * Collections.sort is stable.
     */
    public void sortPages() {
        if (this.pages != null) {
            Collections.sort(this.pages, new PageOrderComparator());
        }

    }

    public List getSections() {
        if (this.sections == null) {
            this.sections = new ArrayList();
        }

        return this.sections;
    }

    /**
     * The first page, or one not in the list, gives null.
     */
    public Chapter getPreviousPage(Chapter current) {
        int currentIndex = this.pages.indexOf(current);
        return currentIndex > 0 ? (Chapter)this.pages.get(currentIndex - 1) : null;
    }

    public boolean isConverted() {
        return this.converted;
    }

    /**
     * Chooses the range: an explicit range first, else "1-" plus the known chapter count for a
     * numbered book id, else one derived from the section count, where 1 section gives "1" and 4
     * give "1-4". With no sections the range is left as it is. Each path goes through
     * setPageRange, so pageCount is updated too.
     */
    public void resolvePageRange() {
        if (this.hasExplicitPageRange()) {
            this.setPageRange(this.getExplicitPageRange());
        } else if (this.isRightToLeft()) {
            this.setPageRange("1-" + BookHelper.chapterCount(this.getBookId()));
        } else {
            int total = this.getSections().size();
            if (total > 0) {
                String range = total == 1 ? "1" : "1" + "-" + total;
                this.setPageRange(range);
            }

        }
    }

    public Quiz getMediaIndex() {
        if (this.mediaIndex == null) {
            this.mediaIndex = new Quiz();
        }

        return this.mediaIndex;
    }

    // ----- The members the library, the app definition and the reader screens use -----

    private final AccessRule accessRule = new AccessRule(this);
    private final Catalog state = new Catalog();
    /**
     * Kept for callers, which set and read it; no other method here touches it.
     */
    private List cachedPages = null;
    private BookFileList files = null;
    private LocaleEntry footer = null;
    private AudioSectionList audioSections = null;
    private MediaFileList mediaFiles = null;
    private boolean alternate = false;
    private String paneId = "";

    public String getId() {
        return this.getBookId();
    }

    /** The book's name, else its title, else its id. */
    public String getName() {
        if (StringUtils.isNotEmpty(this.bookName)) {
            return this.bookName;
        }
        return this.hasTitle() ? this.getTitle() : this.getBookId();
    }

    /**
     * Falls back from the short title to getName, so it is never null while the book id is not.
     */
    public String getShortName() {
        return this.hasShortTitle() ? this.getShortTitle() : this.getName();
    }

    public boolean hasAbbreviation() {
        return this.hasShortTitle();
    }

    public String getAbbreviation() {
        return this.getShortTitle();
    }

    public List getAliases() {
        return this.getExtraItems();
    }

    /**
     * The properties are the same catalog as getNotes, so the settings written by setAudioChapters
     * and the other setters below are read here too.
     */
    public Catalog getProperties() {
        return this.getNotes();
    }

    /** The book's picture is placed below the space of the header ("image-header-space"). */
    public boolean hasHeaderSpace() {
        return this.getProperties().getBoolean("image-header-space");
    }

    /** The picture the book shows when its page has none ("image"). */
    public String getImage() {
        return this.getProperties().getString("image");
    }

    public boolean hasImage() {
        return StringUtils.isNotEmpty(this.getImage());
    }

    /** An audio section of the book comes from a source of that kind. */
    public boolean hasAudioSource(AssetKind kind) {
        return this.hasSectionOfType(kind);
    }

    /** The pages of the book are ones a verse can be picked on (not the pictures of a picture story). */
    public boolean hasPageFlagW() {
        return !isPictureBook(this);
    }

    public Catalog getState() {
        return this.state;
    }

    public MetadataList getMetadata() {
        return this.getExtras();
    }

    public LocaleEntry getFooter() {
        if (this.footer == null) {
            this.footer = new LocaleEntry();
        }

        return this.footer;
    }

    /** The verse mappings of the app definition map the book's verses to the default ones. */
    public TextIndex getVerseMappings() {
        return this.getTextIndex();
    }

    public AudioSectionList getAudioSections() {
        if (this.audioSections == null) {
            this.audioSections = new AudioSectionList();
        }

        return this.audioSections;
    }

    public BookFileList getFiles() {
        if (this.files == null) {
            this.files = new BookFileList();
        }

        return this.files;
    }

    public BookFileList getFileNames() {
        return this.getFiles();
    }

    public MediaFileList getMediaFiles() {
        if (this.mediaFiles == null) {
            this.mediaFiles = new MediaFileList();
        }

        return this.mediaFiles;
    }

    public boolean hasMediaFiles() {
        return this.mediaFiles != null && !this.mediaFiles.isEmpty();
    }

    public AccessRule getAccessRule() {
        return this.accessRule;
    }

    /** The chapters that have audio, e.g. "1-3 5", kept in the book's settings. */
    public void setAudioChapters(String chapters) {
        // Stored as text under "audio-chapters" in the same catalog as the other properties.
        this.getNotes().setValue("audio-chapters", chapters);
    }

    /** Whether chapter numbers are shown ("show-chapter-numbers" in the book's settings). */
    public void setChapterNumbers(String value) {
        this.getNotes().setValue("show-chapter-numbers", value);
    }

    public void setMainTabType(String type) {
        this.getNotes().setValue("main-tab-type", type);
    }

    public Quiz getQuiz() {
        return this.getMediaIndex();
    }

    public Chapter getChapter(int number) {
        return this.findPage(number);
    }

    public List getChapters() {
        return this.getPages();
    }

    public List getNonEmptyChapters() {
        return this.getVisiblePages();
    }

    public Chapter getFirstPage() {
        return this.getFirstPageEntry();
    }

    public Chapter getPreviousChapter(Chapter chapter) {
        return this.getPreviousPage(chapter);
    }

    /** The introduction page, or null when the book has none. */
    public Chapter getIntroduction() {
        return this.hasIntroduction() ? this.getIntroductionEntry() : null;
    }

    /**
     * Returns the section chosen by getSectionFor, so in single-file output every page gets the
     * first section.
     */
    public MediaInfo getAudioFor(Chapter page) {
        return this.getSectionFor(page);
    }

    public List getCachedPages() {
        return this.cachedPages;
    }

    public void setCachedPages(List pages) {
        this.cachedPages = pages;
    }

    /** Loaded once its text has been read into pages. */
    public boolean isLoaded() {
        return this.hasContent();
    }

    /** A book with neither text nor a file to read it from. */
    public boolean isEmpty() {
        return !this.hasContent() && StringUtils.isEmpty(this.getPrimaryUrl());
    }

    /**
     * True when at least one section is active or one block's audio file is enabled.
     */
    public boolean hasAudio() {
        return this.countActiveItems() > 0;
    }

    /** Reads the pages' items again and drops the derived caches. */
    public void refresh() {
        // The pages are refreshed before the caches are dropped, so the next heading or
        // visible-page request is built from the refreshed items.
        this.refreshPages();
        this.clearCaches();
        this.clearVisiblePages();
    }

    /** The page an HTML5 module opens with. */
    public String getStartPage() {
        // Falls back to "index.htm" when no primary URL is set.
        return StringUtils.isNotEmpty(this.getPrimaryUrl()) ? this.getPrimaryUrl() : "index.htm";
    }

    public boolean isHtmlBook() {
        return this.getFormat() == Format.HTML;
    }

    public boolean isBloomBook() {
        return this.isConverted();
    }

    public boolean isBloomPlayerBook() {
        return this.isBloomPlayer();
    }

    public boolean isImageBook() {
        return this.isPictureStoryMode();
    }

    public boolean isGame() {
        return this.isQuizMode();
    }

    public boolean isFullScreenPage() {
        return this.isBloomPlayer() || this.isHtml5Module();
    }

    /** Text read from an online Bible platform, chapter by chapter. */
    public boolean isLinked() {
        return this.isLandaTroPlatform();
    }

    /** Glossary entries are keywords ("\\k") to link to. */
    public boolean isKeywordIndexed() {
        return this.isGlossary();
    }

    /** Front matter (FRT, INT) and back matter (BAK, OTH, GLO ...) are not Bible books. */
    public boolean isFrontMatter() {
        // Compares the id directly; it starts as "", so this holds unless setBookId was given
        // null.
        String id = this.getBookId();
        return id.equals("FRT") || id.equals("INT");
    }

    public boolean isBackMatter() {
        String id = this.getBookId();
        return id.equals("BAK") || id.equals("OTH") || id.equals("GLO") || id.equals("TDX")
            || id.equals("CNC") || id.equals("NDX");
    }

    /** A book tab: the same book shown another way in another pane. */
    public boolean isAlternate() {
        return this.alternate;
    }

    public void setAlternate(boolean alternate) {
        this.alternate = alternate;
    }

    public String getPaneId() {
        return this.paneId;
    }

    public void setPaneId(String paneId) {
        this.paneId = paneId;
    }

    public Chapter getFirstChapter() {
        return this.getFirstPageEntry();
    }

    public int getFirstChapterNumber() {
        return this.getFirstPageNumber();
    }

    /** The first page that has text or audio. */
    public Chapter getFirstNonEmptyChapter() {
        return this.getFirstVisiblePage();
    }

    public int getChapterCount() {
        return this.getPages().size();
    }

    public boolean hasChapter(int number) {
        return this.findPage(number) != null;
    }

    public boolean isSingleChapter() {
        return this.getChapterCount() == 1;
    }

    /** A one-chapter book whose settings turn chapter numbers off ("show-chapter-numbers"). */
    public boolean hidesSingleChapterNumber() {
        // With no "show-chapter-numbers" value, true is passed as the fallback, so numbers are
        // hidden only when the setting says so and the book has exactly one page.
        return this.isSingleChapter() && !StringUtils.parseBoolean(this.getNotes().getValue("show-chapter-numbers"), true);
    }

    public boolean hasQuiz() {
        // Needs quiz mode as well as questions; getQuiz creates an empty quiz on first call.
        return this.isQuizMode() && this.getQuiz().hasQuestions();
    }

    public boolean isFullScreen() {
        return this.isFullScreenPage();
    }

    /** Picture stories fill the screen without bars. */
    public boolean isImmersive() {
        return this.isPictureStoryMode();
    }

    public static boolean isQuizBook(Publication pub) {
        return isQuiz(pub);
    }

    public static boolean isAudioBook(Publication pub) {
        return isAudioOnly(pub);
    }

    public static boolean isDictionary(Publication pub) {
        return pub != null && pub.isGlossary();
    }

    public static boolean hasSongList(Publication pub) {
        return isSongBook(pub);
    }

    public static boolean hasNoChapters(Publication pub) {
        return isPlanNotes(pub);
    }

    public static boolean isBloom(Publication pub) {
        return isConvertedPublication(pub);
    }

    public static boolean isPictureBook(Publication pub) {
        return pub != null && pub.isPictureStoryMode();
    }

    /**
     * True as soon as one page has narration; a null book gives false.
     */
    public static boolean hasAudioTimings(Publication pub) {
        if (pub != null) {
            Iterator iterator = pub.getPages().iterator();

            while(iterator.hasNext()) {
                Chapter page = (Chapter)iterator.next();
                if (page.hasNarration()) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Orders pages by ascending number, returning 0 for equal numbers so that a stable sort keeps
     * their order.
     */
    public static class PageOrderComparator implements Comparator {
        public int compareByPageNumber(Chapter left, Chapter right) {
            int result = 0;
            if (left.getNumber() > right.getNumber()) {
                result = 1;
            } else if (left.getNumber() < right.getNumber()) {
                result = -1;
            }

            return result;
        }

        @Override
        public int compare(Object left, Object right) {
            return this.compareByPageNumber((Chapter)left, (Chapter)right);
        }
    }
}
