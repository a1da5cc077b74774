/*
 * Builds complete HTML pages for a chapter or an introduction of a Bible book, for three targets:
 * the in-app view (APP), EPUB chapters and browser HTML files. renderChapter and renderIntro open
 * the document, build the body through renderBody, then write the head with its styles and
 * scripts. renderSection walks the tokenized paragraph segments and passes each marker to a
 * writer. Each run of text goes through expandInlineMacros, which registers footnotes, cross
 * references and glossary words in the page's StyleContext; writeNotes later emits them as script
 * data, or appendNoteSections as EPUB asides. Separators, cached patterns, caller counters and
 * quote sets are instance state reset per section, so one instance should render one page at a
 * time.
 */
package app.booklist;

import app.model2.AudioFile;
import app.model2.Catalog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.util.StringUtils;

import app.html.HtmlRenderer;
import app.html.OutputFormat;

import app.publication.Platform;
import app.publication.Chapter;
import app.publication.ContentNode;
import app.publication.Publication;
import app.publication.ParseLevel;
import app.publication.Reference;
import app.links.LinkScanState;
import app.publication.ParseContext;
import app.publication.Segment;
import app.publication.ParagraphState;
import app.publication.TextNode;
import app.publication.ScriptureReader;
import app.publication.BookPosition;
import app.publication.Bible;
import app.publication.StyleContext;
import app.publication.VerseWriter;
import app.theme.TextFormat;
import app.theme.Layout;
import app.theme.AppSettings;
import app.theme.ImageDisplay;
import app.theme.VerseNumberStyle;
import app.rules.RuleList;
import app.annotation.Annotation;
import app.annotation.AnnotationList;
import app.render.RenderSettings;
import app.style.StyleRegistry;
import app.markup.TagAttributes;
import app.style.ParagraphStyle;
import app.style.StyleDefinition;
import app.publication.LevelMap;
import app.publication.Introduction;
import app.publication.BookHelper;
import app.publication.TextItem;
import app.plans.PlanProgress;
import app.planmodel.PlanItem;
import model.TextEntry;
import app.publication.UsfmReader;
import app.css.StyleProperty;
import fonts.FontFace;
import app.model2.TextDirection;
import app.css.CssFormat;
import app.css.CssRule;
import app.css.CssStyle;
import app.css.StyleList;
import app.colors.ColorScheme;
import app.model2.Artwork;
import app.model2.AssetList;
import app.model2.BookFile;
import app.model2.ImageFiles;
import model.ImageZoom;
import app.resources.ResourceEntry;
import app.resources.ResourceList;
import app.theme.ThemeSettings;
import media.VideoItem;
import placement.Placement;
import java.util.AbstractCollection;

public class ChapterHtmlRenderer extends MarkupProcessor
{
	/**
	 * Matches a chord in square brackets: N.C. (dots optional), or a root A to G with an optional
	 * # or b, any run of quality words (maj, min, dim, aug, sus, add, m) with digits and altered
	 * degrees, and an optional slash bass. Group 1 is the chord without its brackets, so
	 * "[C#m7/G#]" gives "C#m7/G#" and "[N.C.]" gives "N.C."; "[chorus]" does not match because
	 * lower-case c is not a root.
	 */
	private static final Pattern CHORD_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");
	/**
	 * Marker aliases from buildTagAliases; getBookDisplayName uses them to turn a marker into its
	 * CSS class, and a marker with no entry keeps its own name.
	 */
	private static final Map bookNames = buildTagAliases();
	private ScriptureReader book;
	/**
	 * writeAudioTimings reuses this as the start, in milliseconds, of the first timing kept for a
	 * single-file publication; it is -1 until such a timing is seen, and writeAudioScript emits it
	 * as startTime.
	 */
	private int footnoteCount;
	/**
	 * End in milliseconds of the last timing kept for a single-file publication, emitted by
	 * writeAudioScript as stopTime.
	 */
	private int audioStopMs;
	private AppSettings document;
	/**
	 * In verse-by-verse layout, one slot per further selected collection: slot i-1 belongs to
	 * collection i and holds the same book and chapter there, or null when that collection lacks
	 * them. buildVerseChapters fills it; parallel verses and footers read it.
	 */
	private BookPosition[] footerEntries;
	private StyleContext linkContext;
	/**
	 * Optional listener that writeVerseByVerse informs through onLoaded when a parallel text
	 * continues in another chapter; when it is null, notifyListener does nothing.
	 */
	private VerseCallback bookWriter;
	/**
	 * Video groups matched by the last rendered section; writeScripts adds the hls.js script tag
	 * when this set has video streams.
	 */
	private RuleList illustrationSet;
	/**
	 * Loaded from the collection setting show-footnotes; when it is false, replaceFootnotes strips
	 * the notes from the text instead of linking them.
	 */
	private boolean cacheEnabled;
	/**
	 * Loaded from show-cross-refs; when it is false, replaceCrossrefs only strips the cross
	 * reference blocks.
	 */
	private boolean crossrefsEnabled;
	/**
	 * Loaded from show-scripture-refs; when it is false, renderLinkTargets returns text unchanged
	 * and renderLinksInText strips \xt blocks through removeExtraBlocks.
	 */
	private boolean inlineStyles;
	/**
	 * True only when both wj-enabled and show-red-letters are on. It keeps the span.wj style in
	 * the stylesheet and makes inlineStylesheets copy book CSS files into style elements.
	 */
	private boolean hasScripts;
	/**
	 * Loaded from show-glossary-words; when it is false, linkGlossaryTerms only removes the \w
	 * commands and no glossary spans or links are written.
	 */
	private boolean inlineFootnotes;
	private boolean showExplanatoryTextBox;
	/**
	 * True unless annotation-notes is enabled in the app config. writeParagraph uses it both for
	 * the translated title of the explanatory text box and for making that box collapsible.
	 */
	private boolean showAnnotations;
	/**
	 * Footnote caller settings read by loadSettings: the caller type, the custom symbol (held in
	 * currentVerseText) and that symbol split at commas into footnoteMarkers for the rotating
	 * sequence mode.
	 */
	private TextFormat footnoteMode;
	/**
	 * The same three cross reference caller settings: type, custom symbol and comma-split symbol
	 * sequence, read from the crossref-caller-* settings.
	 */
	private TextFormat crossRefMode;
	private String currentVerseText;
	private String crossRefCallerSymbol;
	private List footnoteMarkers;
	private List crossRefMarkers;
	/**
	 * Characters after which formatLyricLine may split a line into audio phrases, with all spaces
	 * removed; loadAudioPhraseEndChars sets it for each page body.
	 */
	private String audioPhraseEndChars;
	/**
	 * Three character sets chosen by setQuoteChars for the text direction: chapterTitle holds the
	 * quote marks that end a quotation plus the straight double quote, breakingChars the same
	 * marks without it, and sectionTitle the closing ) and ]. formatLyricLine keeps these with the
	 * part before a split.
	 */
	private String chapterTitle;
	private String breakingChars;
	private String sectionTitle;
	/**
	 * Reference separators in force: between chapter and verse, between the chapters of a range,
	 * and inside a verse range. Parsing code switches them for a moment and restores them; every
	 * change through the setters clears the cached patterns that embed them.
	 */
	private String chapterSeparator;
	private String chapterRangeSeparator;
	private String verseRangeSeparator;
	/**
	 * Holds the separator between the items of a verse list (ref-verse-list-separator, default a
	 * comma); buildReferencePattern uses it to find lists, and the link builders use it, plus a
	 * space, to join the links again.
	 */
	private String audioPath;
	/**
	 * Holds the ref-extra-material alternation, abbreviations joined by |, sorted longest first by
	 * sortBookAbbreviations; buildReferencePattern lets one of them stand right before and right
	 * after a reference.
	 */
	private String bodyClass;
	private boolean crossRefTextUsed;
	/**
	 * The publication and the collection being written. currentBook2 is swapped while a note of
	 * another collection is expanded, and getSettingValue consults its catalog before the app
	 * settings.
	 */
	private Publication currentBook;
	private Bible currentBook2;
	/**
	 * Patterns compiled on first use. linkPattern, chordPattern (which holds the verse range
	 * pattern) and chapterRangePattern embed the separators, so clearPatterns drops them whenever
	 * a separator changes.
	 */
	private Pattern crossRefPattern;
	private Pattern footnotePattern;
	private Pattern glossPattern;
	private Pattern linkPattern;
	private Pattern chordPattern;
	private Pattern chapterRangePattern;
	private Pattern titlePattern;
	private String chapterId;
	/**
	 * True from the first row of a table until a row that no tr segment follows; writeTableRow
	 * opens the table element only when it is false.
	 */
	private boolean tableOpen;
	private boolean showNotes;
	private boolean showChapterNumbers;
	/**
	 * Whether verse numbers are written, from shouldShowVerseNumbers. appendVerseNumber writes
	 * nothing when it is false, and writeParagraph adds the -v marks to poetry lines only when it
	 * is true.
	 */
	private boolean hasIntro;
	/**
	 * Loaded from show-illustrations; expandFigures renders \fig images only when it is true, and
	 * otherwise just removes the figures.
	 */
	private boolean audioHighlight;
	private boolean showHeadings;
	private boolean showAnnotationsFlag;
	/**
	 * Resource file names given through setAnchors; findAnchorIn and resolveResource look image
	 * names up in this list, and with no list no name resolves.
	 */
	private List anchors;
	/**
	 * Position in the caller cycle shared by footnotes and cross references; resetState and
	 * createStyleContext set it back to 0, so each section and each note script starts at "a" or
	 * at the first symbol.
	 */
	private int rotationIndex;
	/**
	 * Stylesheet file linked from the head when the output is not interactive; the styles are
	 * written inline otherwise.
	 */
	private String stylesheetName;
	private String headerHtml;
	private String footerHtml;
	private String authorText;
	private String copyrightText;
	private List sectionList;
	private boolean useTableLayout;
	private final boolean excludeSidebar;
	private RenderSettings renderSettings;
	private RenderSettings secondaryRenderSettings;
	private boolean rightToLeft;
	/**
	 * Whether the browser page shows its top toolbar; it also moves #content down from 20px to
	 * 80px so the fixed toolbar does not cover it.
	 */
	private boolean showHeadersFlag;
	private boolean pendingBreak;
	/**
	 * When true, HTML pages get the PWA theme colour, manifest links, pwa-main.js and the themed
	 * toolbar colours.
	 */
	private boolean annotated;
	/**
	 * When set, appendStyleSheet puts this colour into the body rule while writing the CSS and
	 * restores the old value afterward, since the rule object is shared.
	 */
	private String backgroundColor;
	private boolean needsSpace;
	/**
	 * Set once a collapsible block is opened, so appendScripts adds the script that toggles the
	 * blocks.
	 */
	private boolean addCollapsibleScript;
	private String paragraphClass;
	/**
	 * Raw marker of the last heading written by appendNoteEntry; a newline goes before an "s"
	 * heading unless this holds exactly "s".
	 */
	private String lastSectionType = "";
	/**
	 * Formats seconds with at most two decimals; apostrophes and punctuation list the characters
	 * isQuoteAt treats as part of a word when formatLyricLine counts words.
	 */
	private final DecimalFormat decimalFormat;
	private final String apostrophes;
	private final String punctuation;
	private boolean zoomIllustrations=false;
    private Bible currentBible = null;
	/**
	 * True when renderChapter got a page without text; isInlineStyles returns it, and renderImage
	 * then wraps every image in an image-block div even without a caption.
	 */
	private boolean emptySection = false;
    /**
     * When true, the stylesheet link gets "?t=" plus the current milliseconds, so browsers fetch a
     * fresh copy on each render.
     */
    private boolean timestampCss;
   /**
    * The verse range separator; setVerseRangeSeparator sets it together with verseRangeSeparator,
    * and getVerseRangePattern and replaceReferences read it.
    */
   private String hyphen;
    private boolean lastPosition;
	/**
	 * Notes and bookmarks of the verse just started, taken from the page hints in writeVerse;
	 * appendNotes and appendBookmarks write them once and set them back to null.
	 */
	private AnnotationList endMarkup;
	private AnnotationList audioRefs;
	private boolean explanatoryTextCollapsible;
    /**
     * Publications returned by getSections; isInBook checks EPUB link targets against it and finds
     * nothing while it is null.
     */
    private List pageList = null;

	/**
	 * Fields get their defaults first; attachBook must run before loadDisplayFlags, because
	 * loadDisplayFlags reads document, which attachBook sets from the reader's settings.
	 */
	public ChapterHtmlRenderer(ScriptureReader reader, OutputFormat format)
	{
		super(reader, format);
		currentBook = null;
		currentBook2 = null;
		crossRefPattern = null;
		footnotePattern = null;
		glossPattern = null;
		linkPattern = null;
		chordPattern = null;
		chapterRangePattern = null;
		titlePattern = null;
		chapterId = null;
		tableOpen = false;
		showNotes = true;
		showChapterNumbers = true;
		hasIntro = true;
		audioHighlight = false;
		showHeadings = false;
		showAnnotationsFlag = false;
		anchors = null;
		rotationIndex = 0;
		stylesheetName = "stylesheet.css";
		headerHtml = "";
		footerHtml = "";
		authorText = "";
		copyrightText = "";
		sectionList = null;
		useTableLayout = false;
		excludeSidebar = false;
		renderSettings = null;
		secondaryRenderSettings = null;
		rightToLeft = false;
		showHeadersFlag = true;
		pendingBreak = true;
		annotated = false;
		backgroundColor = null;
		needsSpace = false;
		addCollapsibleScript = false;

		attachBook(reader);
		loadDisplayFlags();

		decimalFormat = new DecimalFormat("#.##");
		apostrophes = ".-'\u2019";
		punctuation = ".,:-;";
		// Starts with the left-to-right quote sets; loadSettings replaces them once the collection
		// is known.
		setQuoteChars(null);
	}

    /**
     * Footnote text is split at its \f... markers; text after a closing marker, or after no marker
     * at all, is wrapped as an "ft" span.
     */
    private String applyFootnoteFont(TextNode textNode, StyleContext styleContext, Bible book_, VerseRequest bookRequest)
    {
        String str = expandFootnotes(textNode, styleContext, book_, getFootnotePattern(), "ft", bookRequest);

        return str;
    }

    /**
     * Gives ` lang="code"` from getLabelText, or an empty string, so the body tag never gets an
     * empty lang attribute.
     */
    private String langAttribute(Bible bible, Publication publication)
    {
        String language = getLabelText(bible, publication);

        if (StringUtils.isNotEmpty(language))
            return " lang=\"" + language + "\"";

        return "";
    }

    /**
     * Keyword segments are collected only for a publication marked as keyword indexed; a null
     * publication gives false.
     */
    private boolean hasChordLines(Publication publication)
    {
        if (publication == null)
            return false;

        return publication.isKeywordIndexed();
    }

    /**
     * Parses the marker and the segment text as numbers: the first picks a 1-based level in the
     * request's counter list, and the second becomes that level's counter, which appendListItem
     * later writes as an ol start. A level beyond the list's size is ignored, and the label is
     * cleared either way.
     */
    private void replaceVerseNumber(String text, VerseRequest bookRequest)
    {
        int index = StringUtils.parseInt(text);
        int number = StringUtils.parseInt(bookRequest.getLabel());
        List list_ = bookRequest.getNotes();

        if (list_.size() >= index)
        {
            list_.set(index - 1, number);
        }
        bookRequest.clearLabel();
    }

    /**
     * The head is written in this order: charset; then per target a viewport (APP), a title
     * (EPUB), or a viewport, an optional theme colour, a title, script links and manifest links
     * (HTML); then inline styles when interactive, else a stylesheet link; then the page scripts
     * when notes are shown.
     */
    private void writeHead(Bible bible, Publication publication, Chapter chapter)
    {
		writeLine("<head>");
		writeCharset();

		switch (outputType)
        {
            case APP:
                writeViewport();
                break;
            case EPUB:
				appendTitle(publication, chapter);
                break;
			case HTML:
				writeLine("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">");

				if (isAnnotated())
				{
					writeLine("<meta name=\"theme-color\" content=\"" + book.getSettings().getStyleValue("ui.pwa", "theme-color") + "\">");
				}

				appendTitle(publication, chapter);
				writeLine("");
				writeScriptLinks(getOutputBuffer());

				if (isAnnotated())
					appendManifestLinks(getOutputBuffer());

                break;
        }

        if (isInteractive())
        {
			appendStyle(bible, publication);
        }
        else
		{
			// The timestamp query makes each render reference the stylesheet under a new URL.
			String css_ = stylesheetName;
			writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + (isTimestampCss() ? (css_ + "?t=" + System.currentTimeMillis()) : css_) + "\" />");
		}

        if (showNotesEnabled())
			writeScripts(getOutputBuffer(), bible, publication, chapter);

		writeLine("</head>");
		writeLine("");
	}

    /**
     * Splits note text at each marker the pattern finds and wraps each piece in a span named by
     * its marker. A closing marker's text takes defaultTag, fp starts a new footnote-p div and
     * reuses the previous span class, and \xt pieces become reference links. For example "\fr 1.2
     * \ft Or, light" gives a footnote-p div holding span fr "1.2 " and span ft "Or, light".
     */
    private String expandFootnotes(ContentNode contentNode, StyleContext styleContext, Bible book_, Pattern pattern, String defaultTag, VerseRequest bookRequest)
    {
        String chapterSeparator_ = contentNode.getText();
        Matcher  matcher_ = pattern.matcher(chapterSeparator_);
        StringBuffer strBuf = new StringBuffer(chapterSeparator_.length());

        // The note is expanded with its own collection as currentBook2, so that collection's
        // settings and quote marks apply; the previous value is restored before returning.
        crossRefTextUsed = false;

        Bible savedBook_ = currentBook2;

        currentBook2 = book_;

        pendingBreakReset(book_, null);
        strBuf.append(openDiv("footnote-p"));

        String lastTag = "";

        while (matcher_.find())
        {
            String key_ = matcher_.group(1);
            String text = matcher_.group(2);

            // A closing marker keeps its text raw; only opening markers get the leading space
            // dropped and their content expanded.
            if (key_.endsWith("*"))
            {
                key_ = defaultTag;
            }
            else
            {
                // One space or no-break space after the marker only separates it from the text and
                // is dropped.
                if (text.startsWith(" ") || text.startsWith("\u00a0"))
                    text = text.substring(1);

                if (key_.equals("xt") || key_.equals("+xt"))
                {
                    // The \xt text is rewrapped as one block so getExtraPattern finds it. The
                    // chapter-verse separator is guessed from the text (":" or ".") and restored
                    // after the loop.
                    String xrefText = "\\xt " + text + "\\xt*";
                    String savedSeparator = chapterSeparator;

                    setChapterSeparator(getChapterVerseSeparator(xrefText, savedSeparator));

                    Matcher matcher2_ = getExtraPattern().matcher(xrefText);

                    StringBuffer strBuf2 = new StringBuffer(text.length());

                    while (matcher2_.find())
                    {
                        String linkText = matcher2_.group(2);
                        String attrs_ = matcher2_.group(3);
                        // link-href is the default attribute key. With an explicit target the link
                        // goes there and the visible text is kept as the anchor; without one the
                        // visible text itself is parsed as the reference.
                        TagAttributes map_ = new TagAttributes(attrs_, "link-href");
                        String ref_ = map_.get("link-href");
                        String target = StringUtils.isNotEmpty(ref_) ? ref_ : linkText;
                        String anchor = null;

                        if (StringUtils.isNotEmpty(ref_))
                            anchor = linkText;

						String savedChapterSep = chapterSeparator;
                        String savedVerseSep = verseRangeSeparator;
                        // An explicit link target always uses the standard separators
                        if (StringUtils.isNotEmpty(ref_))
                        {
                            setChapterSeparator(":");
                            setVerseRangeSeparator("-");
                        }
                        else
                        {
                            setChapterSeparator(getChapterVerseSeparator(target, savedChapterSep));
                        }
                        // The per-link separator changes are undone right after each replacement,
                        // so one link's format cannot leak into the next.
                        matcher2_.appendReplacement(strBuf2,	Matcher.quoteReplacement(renderLinkTargets(target, styleContext, book_, contentNode.getPublication(), anchor)));
						setChapterSeparator(savedChapterSep);
						setVerseRangeSeparator(savedVerseSep);
                    }
                    matcher2_.appendTail(strBuf2);
                    text = strBuf2.toString();
                    crossRefTextUsed = true;
					setChapterSeparator(savedSeparator);
                }
				else
				{
					text = expandInlineMacros(book_, currentBook, text, styleContext, bookRequest);
                }
            }

            String replacement;
            // fp closes the current footnote paragraph and opens another; its text keeps the class
            // of the previous marker, so "\ft a \fp b" gives two paragraphs, both with ft spans.
            if (key_.equals("fp"))
            {
                replacement = closeDivTag() + openDiv("footnote-p") + buildSpan(lastTag, text);
            }
            else
            {
                lastTag = key_;
                replacement = buildSpan(key_, text);
            }
            matcher_.appendReplacement(strBuf, Matcher.quoteReplacement(replacement));
        }
        matcher_.appendTail(strBuf);
        strBuf.append(closeDivTag());
        currentBook2 = savedBook_;

        return strBuf.toString();
    }

    /**
     * The launch icon comes in white for a dark theme and black otherwise, resolved against the
     * base URL.
     */
    private String launchIconUrl()
    {
        String fileName = "ic_launch_24_";

        if (book.getSettings().isDarkTheme())
            fileName += "white";
        else
            fileName += "black";

        fileName += ".png";

        return applyBaseUrl(fileName);
    }

    private boolean isChordPro(Publication publication)
    {
        // Song books count as ChordPro, as do publications whose platform is CHORDPRO; a null
        // publication is not a song book here unless isSongBook says so.
        return Publication.isSongBook(publication) || publication != null && publication.getPlatform() == Platform.CHORDPRO;
    }

    private String renderLinks(String text, String type, StyleContext styleContext)
    {
        // The context is stored in linkContext before convertMarkdownLinks runs on the text.
        linkContext = styleContext;
        return convertMarkdownLinks(text, type);
    }

    private void writeContent(Bible bible, Publication publication, StringBuilder strBuf)
    {
        Chapter chapter = publication.getIntroduction();
        writeChapterBody(chapter.getContent(), bible, publication, chapter, strBuf, chapter.getStyleContext());
    }

    /**
     * Locale.US gives ASCII digits first; the collection's localizeNumber then turns them into the
     * publication's numerals.
     */
    public static String formatVerseNumber(Bible bible, Publication publication, int num)
    {
        String numStr = String.format(Locale.US, "%d", num);

        return bible.localizeNumber(publication, numStr);
    }

    /**
     * Right-to-left layouts float to the left and others to the right, so floated items stay on
     * the side where lines end.
     */
    private String floatClass()
    {
        if (hasRtlDirection())
            return "float-left";

        return "float-right";
    }

    /**
     * A line counts as a chord line only in a ChordPro publication whose text holds both "[" and
     * "]"; writeParagraph then adds the chord-line class.
     */
    private boolean hasChordsInLine(VerseRequest bookRequest)
    {
        String label_ = bookRequest.getLabel();

        if (!isChordPro(bookRequest.getChapter()))
            return false;

        if (!(label_.contains("[") && label_.contains("]")))
            return false;

        return true;
    }

    /**
     * Removes the "//" line-break hint from verse text: "a // b" and "a //b" both become "a b".
     */
    private String stripDoubleSlash(String text)
    {
        text = text.replace(" // ", " ");
        text = text.replace(" //", " ");

        return text;
    }

    /**
     * Writes the page script block. HTML pages get, in order, the audio timings, a document-ready
     * handler with the audio limits and the note data, then the chapter menu data; APP pages get
     * the fade and video helpers from appendHeader.
     */
    private void writeScripts(StringBuilder sb, Bible bookBible, Publication publication, Chapter chapter)
    {
        appendLine(sb, "");

        // HLS is needed when the chapter's media info says so; every null along the chain counts
        // as no.
        boolean hlsEnabled = chapter != null && (chapter.getStyleContext() != null ? (chapter.getStyleContext().getMediaInfo() != null ? chapter.getStyleContext().getMediaInfo().usesHls() : false) : false);

        if (illustrationSet != null && illustrationSet.hasVideoStreams() || hlsEnabled)
        {
            appendLine(sb, "<script type=\"text/javascript\" src=\"https://cdn.jsdelivr.net/npm/hls.js@latest\"></script>");
        }

        writeScriptOpen(sb);

        appendLine(sb, "");

        switch (outputType)
        {
            case APP:
                appendHeader(sb);
                break;
            case HTML:
                if (publication != null && chapter != null)
                {
                    writeAudioTimings(sb, publication, chapter);
					appendLine(sb, "$(document).ready(function() {");
                    writeAudioScript(sb, publication);
                    writeNotes(sb, bookBible, chapter.getStyleContext());
                    appendLine(sb, "});");

                    // The chapter script needs the book's 1-based position to build the chapter
                    // file names.
                    int bookIndex = getVerseIndex(bookBible, publication.getBookId());
					appendChapterScript(sb, bookBible, publication, bookIndex, bookBible.getLanguage().getCode());
                }
                break;
        }
        appendLine(sb, "");
        writeScriptClose(sb);
    }

    /**
     * Milliseconds become seconds with at most two decimals: 1234 gives "1.23" and 1500 gives
     * "1.5". The comma replacement keeps the JavaScript valid where the default locale writes a
     * decimal comma.
     */
    private String formatSeconds(int stop)
    {
        String str = decimalFormat.format((double)stop / 1000.0);

        str = str.replace(',', '.');

        return str;
    }

    /**
     * The tag of the segment at that index, or "" when the index is past the end or there is no
     * state, so callers can look ahead without range checks.
     */
    private String tokenText(ParagraphState paragraphState, int segmentNumber)
    {
        if (paragraphState != null && segmentNumber < paragraphState.size())
            return ((Segment) paragraphState.get(segmentNumber)).getTag();

        return "";
    }

    /**
     * Letters, digits, combining marks, straight and curly apostrophes and hyphens belong to a
     * word, so "don't" and "well-known" count as one word each.
     */
    private boolean isWordChar(char c)
    {
        int type = Character.getType(c);
        return Character.isLetterOrDigit(c) || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || c == '\'' || c == '\u2019' || c == '-';
    }

    /**
     * Opens the div of a paragraph, poetry or list line. Its class is the marker's alias plus
     * marks for a following verse, chapter start, top spacing and chord lines. Inside a verse the
     * div is written at once, with a text div for the verse part; before the first verse it is
     * held as a pending paragraph.
     */
    private void writeParagraph(ParagraphState paragraphState, StringBuilder strBuf3, StyleContext styleContext, VerseRequest bookRequest, int index, String style, EnumSet styleSet, boolean publicationCond, RenderSettings hintSettings)
    {
        // Open text divs and blocks are closed first. The previous verse's notes and bookmarks are
        // written here only when nothing but empty segments lies before the next verse.
        endPendingParagraph(strBuf3, bookRequest);

        if (hasNoTextBeforeVerse(paragraphState, index))
            appendAnnotations(strBuf3, styleContext, bookRequest);

        endOpenBlock(strBuf3, bookRequest);
        String clsStr = mapParagraphStyle(style);

        // Poetry and list lines get extra classes; prose paragraphs only arm top spacing for the
        // next poetry line.
        if (styleSet.contains(ParagraphStyle.POETRY) || styleSet.contains(ParagraphStyle.LIST))
        {
			// Mark lines that are followed directly by a verse number
			if (hasIntro && bookRequest.isInVerse())
            {
				// A line directly followed by a verse number gets "-v", or "-vv" when that
				// segment's text is longer than one character, so "q" becomes "q-v".
				String tokenStr = tokenText(paragraphState, 1 + index);

                if (tokenStr.equals("v"))
                {
                    Segment segment = (Segment) paragraphState.get(1 + index);
                    String segmentText = segment.getText();

                    if (segmentText.length() > 1)
                        clsStr += "-vv";
                    else
                        clsStr += "-v";
                }
            }

			// The first line of a chapter always uses class "m", which drops any -v mark set
			// above.
			if (bookRequest.isChapterStart())
				clsStr = "m";

            // The first poetry line after a prose paragraph gets top-spacing; the flag is then
            // cleared, so later lines of the same stanza do not.
            if (bookRequest.needsTopSpacing())
            {
				clsStr += " top-spacing";
                bookRequest.setTopSpacing(false);
            }
        }
        else
        {
			if (bookRequest.isChapterStart())
				clsStr = clsStr.equals("p") ? "m" : clsStr;

			// Each prose paragraph arms top spacing for the poetry that may follow it.
			bookRequest.setTopSpacing(true);
        }
        if (hasChordsInLine(bookRequest))
			clsStr += " chord-line";

		String divStr = HtmlRenderer.NEWLINE + openDiv(clsStr);

        // An open div of the request is closed inside its buffer before the new paragraph starts.
        if (bookRequest.hasOpenDiv())
        {
			bookRequest.append("</div>");
        }

        String cont_ = bookRequest.getPrefix() + divStr;

        paragraphClass = clsStr;

        // Inside a verse the paragraph opens now; before the first verse its markup waits in the
        // request (see the else branch).
        if (bookRequest.isInVerse())
        {
            boolean isIntroductionTextBox = false;

            // Introduction paragraphs (im, ip) outside an introduction page go into the
            // explanatory text box when that option is on; the box opens once per page.
            if (showExplanatoryTextBox)
            {
                if (!publicationCond && (style.equals("im") || style.equals("ip")))
                    isIntroductionTextBox = true;
            }

            if (isIntroductionTextBox && !bookRequest.isNotesBlockWritten())
            {
				endPendingParagraph(strBuf3, bookRequest);
				String title = showAnnotations ? HtmlRenderer.translate("Annotation_Notes") : "";
				writeResourceBlockNotes(strBuf3, bookRequest, title, showAnnotations, "study-bible");
            }
            strBuf3.append(cont_);
            bookRequest.openParagraph();

            // In drop-cap layout the chapter number is written at the chapter's first paragraph
            // and then cleared so it appears only once.
            if (bookRequest.getLayout() == Layout.DROP_CAP && !isIntroductionTextBox)
            {
				if (bookRequest.isChapterStart())
                {
                    appendDropCap(strBuf3, bookRequest);
                    bookRequest.setDropCapText("");
                }
            }
            // When the line has text after figures are removed, a text div opens with the verse
            // id. In phrase mode the phrase index is added; otherwise the part counter is, so
            // verse 3's second part gets id "3+2".
            if (!StringUtils.isBlank(removeFigures(bookRequest.getLabel())))
            {
                if (bookRequest.isPhraseStart() || !paragraphState.isEmptyParagraph())
                {
                    String verse = bookRequest.getVerseNumber();
                    String prefix = bookRequest.getVersePrefix();
					Annotation renderHint = hintSettings.getHint(verse);

					if (bookRequest.getParseLevel() == ParseLevel.PHRASE_LEVEL)
                    {
						appendTextDiv(strBuf3, VerseWriter.withPhrase(prefix + verse, bookRequest.getPhraseIndex()), renderHint, bookRequest);
                    }
                    else
                    {
						bookRequest.incrementPart();

						appendTextDiv(strBuf3, prefix + verse + "+" + bookRequest.getPart(), renderHint, bookRequest);
					}
                }
            }

            bookRequest.setParagraphStarted(true);

            // In keyword-indexed publications a \k keyword in the line starts a copy of the
            // following segments, collected in the request's keyword list.
            if (hasChordLines(bookRequest.getChapter()) && bookRequest.getLabel().contains("\\k"))
				addKeywordSegment(bookRequest.getKeywords(), bookRequest.getLabel(), paragraphState, index);
        }
        else
        {
			// Before the first verse the opening markup is stored; writeVerse writes it through
			// the three-argument endPendingParagraph when the verse starts.
			bookRequest.setPendingParagraph(cont_);
        }
    }

    /**
     * Emits JavaScript for collapsible blocks: a click toggles "active" on the button and opens
     * the next sibling to its scrollHeight, or closes it by clearing maxHeight. It writes nothing
     * unless a collapsible block was opened.
     */
    private void writeCollapsibleScript(StringBuilder sb)
    {
        if (addCollapsibleScript)
        {
            appendLine(sb, "var coll = document.getElementsByClassName(\"collapsible-button\");");
            appendLine(sb, "var i;");
            appendLine(sb, "");
            appendLine(sb, "for (i = 0; i < coll.length; i++) {");
            appendLine(sb, "    coll[i].addEventListener(\"click\", function() {");
            appendLine(sb, "        this.classList.toggle(\"active\");");
            appendLine(sb, "        var content = this.nextElementSibling;");
            appendLine(sb, "        if (content.style.maxHeight) {");
            appendLine(sb, "            content.style.maxHeight = null;");
            appendLine(sb, "        } else {");
            appendLine(sb, "            content.style.maxHeight = content.scrollHeight + \"px\";");
            appendLine(sb, "        }");
            appendLine(sb, "    });");
            appendLine(sb, "}");
        }
    }

    public static String replaceTildes(String text)
    {
        // Every tilde becomes a plain space.
        String str = text.replace('~', ' ');
        return str;
    }

    /**
     * Looks the marker up in the style registry. An unknown marker starting with "p_" is treated
     * as a plain paragraph; any other marker gets the types ParagraphStyle.getTypes gives for its
     * entry.
     */
    private EnumSet parseStyles(String style)
    {
        EnumSet set = EnumSet.noneOf(ParagraphStyle.class);
        StyleDefinition entry = getStyleMap().find(style);

        if (entry == null && style.startsWith("p_"))
		{
			set.add(ParagraphStyle.PARAGRAPH);
            return set;
        }

        return ParagraphStyle.getTypes(entry);
    }

    /**
     * A rule is more than two characters after trimming, all of one kind: "---", "***" and "___"
     * qualify, "--" and "-*-" do not.
     */
    private boolean isHorizontalRule(String trimmed)
    {
        if (StringUtils.isNotEmpty(trimmed))
        {
            trimmed = trimmed.trim();

            if (trimmed.length() > 2)
                return StringUtils.consistsOf(trimmed, '-') || StringUtils.consistsOf(trimmed, '*') || StringUtils.consistsOf(trimmed, '_');
        }
        return false;
    }

    /**
     * Turns every \xt block of the text into reference links, like the \xt branch of
     * expandFootnotes. With references switched off the blocks are only stripped.
     */
    private String renderLinksInText(String text, StyleContext styleContext, Bible book_, Publication publication)
    {
        if (!inlineStyles)
            return removeExtraBlocks(text);

		// The separator guessed from the whole text applies to links without an explicit target;
		// it is restored before returning.
		String savedSeparator = chapterSeparator;
		setChapterSeparator(getChapterVerseSeparator(text, savedSeparator));

        Matcher StyleMatcher = getExtraPattern().matcher(text);
        StringBuffer strBuf = new StringBuffer(text.length());

        while (StyleMatcher.find())
        {
            String linkText = StyleMatcher.group(2);
            String styleValStr = StyleMatcher.group(3);
            TagAttributes map_ = new TagAttributes(styleValStr, "link-href");
            String linkHref = map_.get("link-href");
            String target = StringUtils.isNotEmpty(linkHref) ? linkHref : linkText;
            String anchor = null;

            if (StringUtils.isNotEmpty(linkHref))
                anchor = linkText;

            String savedChapterSeparator_ = chapterSeparator;
            String savedVerseSeparator = verseRangeSeparator;

            // An explicit link target always uses the standard separators
            if (StringUtils.isNotEmpty(linkHref))
            {
                setChapterSeparator(":");
                setVerseRangeSeparator("-");
            }
            else
            {
                setChapterSeparator(getChapterVerseSeparator(target, savedChapterSeparator_));
            }
			StyleMatcher.appendReplacement(strBuf, Matcher.quoteReplacement(renderLinkTargets(target, styleContext, book_, publication, anchor)));
			setChapterSeparator(savedChapterSeparator_);
			setVerseRangeSeparator(savedVerseSeparator);
		}
		StyleMatcher.appendTail(strBuf);
		String str_ = strBuf.toString();

		setChapterSeparator(savedSeparator);
		return str_;
	}

	/**
	 * Script and style links for browser pages, which the footnote, audio, menu and video helpers
	 * expect under js/ and css/.
	 */
	private void writeScriptLinks(StringBuilder sb)
	{
        appendLine(sb, "<script type='text/javascript' src='js/jquery-1.11.3.min.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/popcorn-complete.min.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/jquery.tooltipster.min.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/app-builder-audio.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/app-builder-footnotes.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/app-builder-menus.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/app-builder-video.js'></script>");
        appendLine(sb, "<script type='text/javascript' src='js/book-names.js'></script>");
        appendLine(sb, "");
        appendLine(sb, "<link rel=\"stylesheet\" type=\"text/css\" href=\"css/tooltipster.css\" />");
    }

    /**
     * Final text pass: markdown links, figures, verse macros, no-break spaces, line-break markers
     * and spacing around punctuation.
     */
    private String formatText(String text, StyleContext styleContext, VerseRequest request)
    {
        boolean hasTestLinks = text.contains("[");

        if (hasTestLinks)
			text = renderLinks(text, "text", styleContext);

        if (text.contains("\\fig"))
            text = expandFigures(text, styleContext, request);

        String unicodeStr = text.contains("\\") ? expandVerseMacros(text) : text;

		// A tilde and a literal no-break space both become the renderer's nonBreakingSpace string,
		// so the output uses one form.
		unicodeStr = unicodeStr.replace("~", nonBreakingSpace);
		unicodeStr = unicodeStr.replace("\u00a0", nonBreakingSpace);

        // Zero-width spaces become <wbr> break hints, only when showAnnotationsFlag is set.
        if (showAnnotationsFlag && unicodeStr.contains("\u200b"))
            unicodeStr = unicodeStr.replace("\u200b", "<wbr>");

        // A space inside guillemets and before ? or ! becomes a no-break space, keeping the mark
        // on the same line as its word: "Oui !" becomes "Oui" plus nonBreakingSpace plus "!".
        unicodeStr = unicodeStr.replace("\u00ab ", "\u00ab" + nonBreakingSpace);
        unicodeStr = unicodeStr.replace(" \u00bb", nonBreakingSpace + "\u00bb");

        unicodeStr = unicodeStr.replace(" ?", nonBreakingSpace + "?");
        unicodeStr = unicodeStr.replace(" !", nonBreakingSpace + "!");

        if (unicodeStr.contains("//"))
            unicodeStr = stripDoubleSlash(unicodeStr);

        if (unicodeStr.contains("\\zbr"))
            unicodeStr = replaceLineBreakMarkers(unicodeStr);

        return unicodeStr;
    }

    private StyleRegistry getStyleMap()
    {
        return book.getSettings().getStyleRegistry();
    }

    /**
     * Images are hidden only for a supported book whose display-images-in-bible-text setting is
     * HIDDEN; unsupported books always show them.
     */
    private boolean shouldShowImages(Publication publication)
    {
        String value;

        value = getSettingValue("display-images-in-bible-text", ImageDisplay.NORMAL.getValue());

        ImageDisplay imageDisplay_ = ImageDisplay.fromValue(value);

        boolean supportedBook_ = Publication.isSupportedBook(publication);

        if (!supportedBook_ || imageDisplay_ != ImageDisplay.HIDDEN)
            return true;

        return false;
    }

    /**
     * Turns \rb ruby blocks into ruby markup. Group 3 is the base text and group 5 the attributes
     * with gloss as the default key; a block without a gloss keeps only its base text.
     */
    private String applyRubyGloss(String text)
    {
        if (!text.contains("\\rb") && !text.contains("\\+rb"))
            return text;

        Matcher matcher_ = getGlossaryPattern().matcher(text);
        StringBuffer sb_ = new StringBuffer(text.length());

        int index;

        while (matcher_.find())
        {
            String baseText = "";

            if (matcher_.group(3) != null)
                baseText = matcher_.group(3);

            TagAttributes map_ = new TagAttributes(matcher_.group(5), "gloss");

            if (map_.has("gloss"))
            {
                String gloss = map_.get("gloss");
                StringBuilder builder = new StringBuilder();

                builder.append("<ruby>");

                // Colon-separated glosses are applied one per base character
                if (gloss.contains(":"))
                {
                    List wordList_ = StringUtils.split(gloss, ':');

                    for (index = 0; index < baseText.length(); index++)
                    {
                        builder.append(baseText.charAt(index));

                        if (index < wordList_.size())
                        {
                            String reading = (String) wordList_.get(index);

                            builder.append("<rp>(</rp>");
                            builder.append("<rt>");
                            builder.append(reading);
                            builder.append("</rt>");
                            builder.append("<rp>)</rp>");
                        }
                    }
                }
                else
                {
                    builder.append(baseText);
                    builder.append("<rp>(</rp>");
                    builder.append("<rt>");
                    builder.append(gloss);
                    builder.append("</rt>");
                    builder.append("<rp>)</rp>");
                }
                builder.append("</ruby>");
                baseText = builder.toString();
            }
            matcher_.appendReplacement(sb_, Matcher.quoteReplacement(baseText));
        }
        matcher_.appendTail(sb_);

        text = sb_.toString();

        return text;
    }

    /**
     * Emits a JavaScript fade that steps every 50 ms: with time_elapsed 1000 there are 20 steps,
     * each moving every RGB channel a twentieth of the way. After the last step the element gets
     * finalcolor and the timer stops.
     */
    private void writeFadeScript(StringBuilder sb)
    {
        appendLine(sb, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
        appendLine(sb, "");
        appendLine(sb, "    var steps = time_elapsed / 50;");
        appendLine(sb, "    var red_change   = (startcolor[0] - endcolor[0]) / steps;");
        appendLine(sb, "    var green_change = (startcolor[1] - endcolor[1]) / steps;");
        appendLine(sb, "    var blue_change  = (startcolor[2] - endcolor[2]) / steps;");
        appendLine(sb, "");
        appendLine(sb, "    var currentcolor = startcolor;");
        appendLine(sb, "    var displaycolor = [0,0,0];");
        appendLine(sb, "    var stepcount = 0;");
        appendLine(sb, "");
        appendLine(sb, "    var timer = setInterval(function(){");
        appendLine(sb, "\t    currentcolor[0] -= red_change;");
        appendLine(sb, "\t    currentcolor[1] -= green_change;");
        appendLine(sb, "\t    currentcolor[2] -= blue_change;");
        appendLine(sb, "");
        appendLine(sb, "\t    displaycolor[0] = parseInt(currentcolor[0]);");
        appendLine(sb, "\t    displaycolor[1] = parseInt(currentcolor[1]);");
        appendLine(sb, "\t    displaycolor[2] = parseInt(currentcolor[2]);");
        appendLine(sb, "");
        appendLine(sb, "\t    element.style.backgroundColor = 'rgb(' + displaycolor.toString() + ')';");
        appendLine(sb, "\t    stepcount += 1;");
        appendLine(sb, "\t    if (stepcount >= steps) {");
        appendLine(sb, "\t        element.style.backgroundColor = finalcolor;");
        appendLine(sb, "\t        clearInterval(timer);");
        appendLine(sb, "\t    }");
        appendLine(sb, "\t}, 50);");
        appendLine(sb, "}");
    }

    private String audioSourceUrl(Publication publication, Chapter chapter)
    {
        ParseContext section_ = publication.getSectionFor(chapter);

        if (section_ != null && section_.hasAudio())
        {
            String url_;

            if (section_.hasMultipleFiles())
                url_ = ((AudioFile) section_.getAudioFiles().get(0)).getPath();
            else
                url_ = section_.getAudioFile().getPath();

            Catalog catalog_ = book.getSettings().getConfig();

            if (catalog_.getString("export-html-audio-path-type").equals("path"))
                return catalog_.getString("export-html-audio-path") + "/" + StringUtils.fileName(url_);

            // A bare file name is resolved against the audio folder
            if (!url_.contains("\\") && !url_.contains("/") && StringUtils.isNotEmpty(getChapterId()))
                url_ = getChapterId() + "/" + url_;

            url_ = url_.replace('\\', '/');

            return "file://" + url_;
        }
        return "";
    }

    /**
     * Maps a verse from this publication to the verse numbering of the target position: to the
     * default scheme when this publication has a text index, then from the default scheme when the
     * target has one. With no target index the default-scheme reference is returned, which is null
     * when this publication has no index either.
     */
    private Reference resolveAudioRef(Publication publication, Chapter chapter, BookPosition verseRef, String label_)
    {
        Reference ref_ = new Reference(publication.getBookId(), chapter.getNumber(), label_);
        Reference chapImageRef_ = null;

        if (publication.hasTextIndex())
            chapImageRef_ = publication.getTextIndex().toDefault(ref_);

        if (chapImageRef_ != null)
            ref_ = chapImageRef_;

        if (verseRef.getPublication().hasTextIndex())
            return verseRef.getPublication().getTextIndex().fromDefault(ref_);

        return chapImageRef_;
    }

    private boolean isOneColumn()
    {
		return isApp();
    }

    private String renderRefs(String text, StyleContext styleContext, Bible book_, Publication publication)
    {
        return renderLinkTargets(text, styleContext, book_, publication, null);
    }

    private int getMaxLevel()
    {
		return 3;
    }

    private boolean showNotesEnabled()
    {
		return showNotes;
    }

    /**
     * Links every reference in the text. It does nothing when references are off, no context is
     * given or the text already holds a markdown link. A first pass links the book names that
     * resolve to one book and collects the others; replaceLinkTerms retries those with the
     * collection's reference terms.
     */
    private String renderLinkTargets(String text, StyleContext styleContext, Bible book_, Publication publication, String anchorVal)
    {
        if (!inlineStyles || styleContext == null || containsMarkdownLink(text))
            return text;

		String previousSeparator = chapterSeparator;
		setChapterSeparator(getChapterVerseSeparator(text, previousSeparator));

		Pattern pattern_ = getWordPattern(book_);

        // Collecting mode lets replaceReferences record unknown or ambiguous book names for the
        // second pass.
        LinkScanState scanState = new LinkScanState();
        scanState.setCollecting(true);

		String ret = replaceReferences(pattern_, text, styleContext, scanState, book_, publication, anchorVal);

       if (scanState.hasLinks())
			ret = replaceLinkTerms(styleContext, book_, publication, anchorVal, ret, scanState);

		setChapterSeparator(previousSeparator);

		return ret;
	}

   /**
    * Orders strings longest first: "abc" before "ab", equal lengths left as they are. This lets
    * longer names be tried before their prefixes.
    */
   public static class LongestFirstComparator implements Comparator
   {
      @Override
      public int compare(Object o1, Object o2)
      {
         String string1 = (String)o1;
         String string2 = (String)o2;

         return compareByLength(string1, string2);
      }

      public int compareByLength(String string1, String string2)
      {
         if (string1.length() > string2.length())
         {
            return -1;
         }

         if (string1.length() < string2.length())
         {
            return 1;
         }

         return 0;
      }
   }

   /**
    * Emits the Popcorn audio timings of the chapter as a JavaScript array. Each entry ends 250 ms
    * before its recorded end but never before its start, and an entry with no later end lasts 10
    * s. For example, start 2000 and end 5000 give start 2 and end 4.75. Single-file publications
    * keep only this chapter's verses and record the first start and last end.
    */
   private void writeAudioTimings(StringBuilder buf, Publication publication, Chapter chapter)
   {
      LevelMap indexer = getTextSource(publication, chapter);
      if ((indexer == null) || (indexer.isEmpty()))
      {
         return;
      }

      appendLine(buf, "// Audio");
      appendLine(buf, "$(window).load(function() {");
      appendLine(buf, "");
      appendLine(buf, "var pop = Popcorn(\"#audio\");");
      appendLine(buf, "");
      appendLine(buf, "var timings = [");

      // Start marker reset for this chapter: -1 means no timing kept yet.
      footnoteCount = -1;
      int index = 0;
      audioStopMs = 0;
      boolean singlePub = publication.isSingleFileOutput();

      int count = indexer.size();
      int i = 0;
      while (i < count)
      {
         VerseWriter verseIndex = (VerseWriter) indexer.get(i);
         i++;

         if (singlePub && (StringUtils.parseInt(verseIndex.getChapter()) != chapter.getNumber()))
         {
            continue;
         }

         int startMs = verseIndex.getStart();
         int stopMs = startMs + 10000;

         if (verseIndex.getEnd() > verseIndex.getStart())
         {
            stopMs = Math.max(verseIndex.getEnd() - 250, verseIndex.getStart());
         }

         if (singlePub)
         {
            if (footnoteCount < 0)
            {
               footnoteCount = startMs;
            }

            audioStopMs = stopMs;
         }

         String startHtml = formatSeconds(startMs);
         String endHtml = formatSeconds(stopMs);
         // Labels become CSS ids by replacing "=" with "-", matching the ids appendTextDiv writes
         // for HTML.
         String str = "    { label: \"" + toCssId(verseIndex.getLabel()) +
            "\", start: " + startHtml + ", end: " + endHtml + " }";
         if (++index < indexer.size())
         {
            str += ",";
         }

         appendLine(buf, str);
      }

      appendLine(buf, "];");
      appendLine(buf, "");
      appendLine(buf, "initAudioTimings(pop, timings);");
      appendLine(buf, "});");
      appendLine(buf, "");
   }

   /**
    * Body order: the body tag with class, direction and lang; the top toolbar and content div for
    * browser pages; the picture-story image; major titles on the introduction or first chapter;
    * the chapter or introduction text; EPUB notes; footers; the bottom toolbar; scripts.
    */
   private String renderBody(Bible bible, Publication publication, Chapter chapter)
   {
      boolean isHtmlBrowserFile = (outputType == OutputFormat.HTML);
      boolean isEpubChapterHtml = (outputType == OutputFormat.EPUB);

      StringBuilder buf = new StringBuilder();
      buf.setLength(0);

      loadAudioPhraseEndChars(bible, publication);

      StyleContext chapterStyles = chapter.getStyleContext();
      // Notes and references registered by an earlier render of this chapter are dropped, so the
      // indexes start again from the first.
      chapterStyles.clear();

      String bodyClass = getBodyClass(publication);
      String direction = " dir=\"" + document.getStyleValue("body", "direction") + "\"";
      String langCode = langAttribute(bible, publication);

      buf.append("<body class=\"").append(bodyClass).append("\"");
      buf.append(direction).append(langCode).append(">").append(HtmlRenderer.NEWLINE);
      buf.append(HtmlRenderer.NEWLINE);

      if (isHtmlBrowserFile)
      {
         appendTopToolbar(buf, publication, chapter);
         buf.append("<div id=\"content\">").append(HtmlRenderer.NEWLINE);
      }

      if ((isHtmlBrowserFile || isEpubChapterHtml)
         && publication.isPictureStoryMode() && chapter.hasImage())
      {
         String imgPath = resolveResource(chapter.getImage(), bible, publication);
         buf.append("<img src=\"").append(imgPath).append("\" />");
         buf.append(HtmlRenderer.NEWLINE);
      }

      finishRender(chapter.getStyleContext());

      // Major titles appear only before chapter 1 or a lower number such as an introduction.
      if (chapter.getNumber() <= 1)
      {
         VerseRequest request = new VerseRequest();
         appendSectionLines(bible, publication, buf, chapter.getStyleContext(), request);
      }

      if (chapter.isIntroduction())
      {
         writeContent(bible, publication, buf);
      }
      else
      {
         appendVerseBlock(bible, publication, chapter, buf);
      }

      if (isEpub())
      {
         appendNoteSections(bible, chapter, buf);
      }

      appendFooters(bible, publication, buf);

      buf.append(HtmlRenderer.NEWLINE);

      if (isHtmlBrowserFile)
      {
         buf.append("</div>").append(HtmlRenderer.NEWLINE);
         appendBottomToolbar(buf, publication, chapter);
      }

      // The app view gets the selection and bookmark scripts right in the body.
      if (isOneColumn())
      {
         writeScriptOpen(buf);
         writeSelectionScript(buf);
         writeScriptClose(buf);
      }

      appendScripts(buf);

      String str = buf.append("</body>").toString();
      return str;
   }

   private String vspLabel()
   {
      return buildSpan("vsp", nonBreakingSpace);
   }

   /**
    * Top and bottom items always go in. Items placed before or after a verse go in only when the
    * current verse range accepts the start verse of their reference.
    */
   private boolean isInsertionAllowed(Placement.Position type, VerseRange filter, Reference request)
   {
      switch (type)
      {
         case TOP:
            return true;
         case BOTTOM:
            return true;
         case BEFORE:
            return filter.accepts(request.getStartVerse());
         case AFTER:
            return filter.accepts(request.getStartVerse());
         default:
            return false;
      }
   }

   /**
    * Replaces each reference the pattern finds with a link. The book carries from match to match
    * in bookId, so "John 3; 4" links 4 to John chapter 4. Groups: 1 and 13 are extra-material
    * abbreviations, 2 the book name, 3 to 8 a chapter-verse range across chapters, and 9 to 12 a
    * chapter with an optional separator and verse list.
    */
   private String replaceReferences(Pattern p, String input, StyleContext styles,
      LinkScanState results, Bible bible, Publication publication, String optTerm)
   {
      Matcher mc = p.matcher(input);
      StringBuffer buf = new StringBuffer(input.length());
      String bookId = ((publication != null) ? publication.getBookId() : "");

      while (mc.find())
      {
         // A bare number match is a chapter of the book carried from the previous reference, not a
         // reference of its own.
         boolean isChapterVerse = StringUtils.isInteger(mc.group(0));
         String bookName = mc.group(2);
         String prevBookId = null;

         if (!isChapterVerse)
         {
            if (StringUtils.isNotEmpty(bookName))
            {
               // A name that fails lookup may still be a known book code when a term is given, as
               // in the replaceLinkTerms pass.
               bookId = bible.lookupBookName(bookName);

               if ((bookId == null) && StringUtils.isNotEmpty(optTerm) && bible.isKnownBook(bookName))
               {
                  bookId = bookName;
               }

               // In the first pass, names matching more than one book are treated as unknown, and
               // unknown names are collected for the second pass.
               if (!results.isStopped())
               {
                  if (bible.countBookNames(bookName) > 1)
                  {
                     bookId = null;
                  }

                  if (bookId == null)
                  {
                     results.getHighlights().add(bookName);
                  }
               }
            }
            else if (results.isFinished())
            {
               prevBookId = bookId;
               bookName = "";
            }
            else
            {
               prevBookId = bookId;
               bookId = null;
            }
         }
         else
         {
            prevBookId = bookId;
            bookId = null;
         }

         if (bookId != null)
         {
            if (StringUtils.isEmpty(bookName))
            {
               bookName = "";
            }
            else
            {
               bookName += " ";
            }

            String preRef = StringUtils.nullToEmpty(mc.group(1));
            String postRef = StringUtils.nullToEmpty(mc.group(13));
            String ref;

            // Cross-chapter range, e.g. "John 3:16-4:2": the start chapter and verse form the
            // reference and the end verse is set; the visible text is rebuilt with the separators
            // in force.
            if (mc.group(3) != null)
            {
               String startChap = mc.group(4);
               String startVerse = mc.group(5);
               String rangeSep = mc.group(6);
               String endChap = mc.group(7);
               String endVerse = mc.group(8);

               int chapNbr = StringUtils.toInt(startChap);
               int endChapNbr = StringUtils.toInt(endChap);

               Reference x = new Reference(bookId, chapNbr, startVerse);
               x.setEndVerse(StringUtils.parseInt(endVerse));
               results.addResult(x);
               String s = chapterSeparator;
               String textRef = preRef + bookName + startChap + s + startVerse + rangeSep + endChap + s + endVerse + postRef;
               String link = buildCrossRefLink(bible, x, styles);
               ref = formatLinkWithTitle(link, textRef, optTerm);
            }
            else if (mc.group(9) != null)
            {
               String startChap = mc.group(10);
               int chapNbr = StringUtils.parseInt(startChap);
               String sep1 = StringUtils.nullToEmpty(mc.group(11));
               // A non-breaking hyphen counts as the plain hyphen when that is the range
               // separator.
               if (sep1.equals("\u2011") && hyphen.equals("-"))
               {
                  sep1 = "-";
               }

               String endChap = mc.group(12);
               // Single-chapter books read the number as verses. "Jude 5-7" with "-" as hyphen
               // becomes chapter 1, verses "5-7"; with another separator only the last number is
               // kept; "Jude 5" becomes chapter 1, verse 5.
               int x = BookHelper.chapterCount(bookId);
               if (x == 1)
               {
                  if (endChap != null)
                  {
                     if (sep1.equals(hyphen))
                     {
                        startChap = startChap + sep1 + endChap;
                     }
                     else
                     {
                        startChap = endChap;
                     }
                  }

                  endChap = startChap;
                  startChap = "";
                  chapNbr = 1;
               }

               // No verse part: a chapter link, e.g. "John 3" links to chapter 3.
               if (endChap == null)
               {
                  Reference y = new Reference(bookId, chapNbr, "");
                  results.addResult(y);
                  String s = preRef + bookName + startChap + postRef;
                  String link = buildCrossRefLink(bible, y, styles);
                  ref = formatLinkWithTitle(link, s, optTerm);
               }
               else if (sep1.equals(chapterRangeSeparator) && (x > 1))
               {
                  ref = buildReferenceLinks
                     (input, styles, results, bible, optTerm, bookId, bookName, preRef, postRef, startChap + chapterRangeSeparator + endChap);
               }
               else if (sep1.equals(chapterSeparator) || (x == 1))
               {
                  ref = buildReferenceLinks
                     (input, styles, results, bible, optTerm, bookId, bookName, preRef, postRef, startChap, chapNbr, endChap);
               }
               else
               {
                  // A separator that fits none of these forms leaves the match as it was.
                  ref = mc.group(0);
               }
            }
            else
            {
               ref = "";
            }

            mc.appendReplacement(buf, Matcher.quoteReplacement(ref));
         }
         else
         {
            String term = optTerm;

            // A bare number after a linked book is linked as that book's chapter if the book has
            // that many chapters; otherwise the text stays (or the term, when one is given).
            if (isChapterVerse && StringUtils.isNotEmpty(prevBookId))
            {
               int chapNbr = StringUtils.parseInt(mc.group(0));
               String ref;

               if (chapNbr <= BookHelper.chapterCount(prevBookId))
               {
                  Reference y = new Reference(prevBookId, chapNbr, "");
                  results.addResult(y);
                  String s = Integer.toString(chapNbr);
                  String link = buildCrossRefLink(bible, y, styles);
                  ref = formatLinkWithTitle(link, s, optTerm);
               }
               else
               {
                  ref = StringUtils.isNotEmpty(optTerm) ? term : mc.group(0);
               }

               mc.appendReplacement(buf, Matcher.quoteReplacement(ref));
            }
            else
            {
               mc.appendReplacement(buf, Matcher.quoteReplacement(
                  StringUtils.isNotEmpty(optTerm) ? term : mc.group(0)));
            }

            // The carried book is restored, so bookless matches never reset it for the following
            // ones.
            bookId = prevBookId;
         }
      }

      mc.appendTail(buf);
      return buf.toString();
   }

   /**
    * Emits JavaScript that seeks the audio to startTime when it can play and pauses and rewinds it
    * past stopTime, so a single-file recording plays only this chapter.
    */
   private void writeAudioScript(StringBuilder buf, Publication publication)
   {
      // Nothing is written when no positive start was recorded and the publication is not in
      // single-file mode.
      if ((footnoteCount <= 0) && !Publication.isSingleFileMode(publication))
      {
         return;
      }

      appendLine(buf, "// Audio start and stop times");

      String startHtml = formatSeconds(footnoteCount);
      appendLine(buf, "var startTime = " + startHtml + ";");

      String stopHtml = formatSeconds(audioStopMs);
      appendLine(buf, "var stopTime  = " + stopHtml + ";");
      appendLine(buf, "");
      appendLine(buf, "var audio = document.getElementById(\"audio\");");
      appendLine(buf, "audio.addEventListener('canplaythrough', function() {");
      appendLine(buf, "   if (this.currentTime < startTime) {");
      appendLine(buf, "      this.currentTime = startTime;");
      appendLine(buf, "   }");
      appendLine(buf, "});");
      appendLine(buf, "");
      appendLine(buf, "audio.addEventListener('timeupdate', function() {");
      appendLine(buf, "   if (this.currentTime > stopTime) {");
      appendLine(buf, "      this.pause();");
      appendLine(buf, "      this.currentTime = startTime;");
      appendLine(buf, "   }");
      appendLine(buf, "});");
      appendLine(buf, "");
   }

   /**
    * Introduction pages use the same body rendering as chapters.
    */
   private String renderDefault(Bible bible, Publication publication)
   {
      Chapter chapter = publication.getIntroduction();
      String body = renderBody(bible, publication, chapter);
      return body;
   }

   /**
    * Scans from the start of the text: a '<' after the last '>' before the offset means the offset
    * is inside a tag. In "a<b c>d", offset 4 is inside and offset 6 is not.
    */
   private boolean isInsideTag(CharSequence seq, int offset)
   {
      int lastOpen = -1;
      int lastClose = -1;

      for (int x = 0; x < offset; x++)
      {
         char ch = seq.charAt(x);
         if (ch == '<')
         {
            lastOpen = x;
         }
         else if (ch == '>')
         {
            lastClose = x;
         }
      }

      boolean isInside = (lastOpen > lastClose);
      return isInside;
   }

   /**
    * Renders a sidebar segment as its own resource block: the block opens (collapsible when the
    * setting says so, with "..." as the button label), the segment's text is tokenized and
    * rendered as a section marked "Sidebar", and appendIndent closes the block.
    */
   private void writeSidebar(StringBuilder buf, StyleContext styles,
      VerseRequest request, Segment sectionItem)
   {
      endPendingParagraph(buf, request);
      endOpenBlock(buf, request);

      {
         Segment section = sectionItem;
         final String sectionType = "study-bible";

         boolean isCollapsible = request.getBook().getSettings().isEnabled
            ("study-bible-sidebars-collapsible");

         String label;
         if (!isCollapsible)
         {
            label = "";
         }
         else
         {
            label = "...";
         }

         appendResourceBlock(buf, request, label, isCollapsible, sectionType);

         ParagraphState paragraphs = ParagraphState.of(UsfmReader.tokenize(section.getText()));
         // The Sidebar marker stops renderSection from collecting illustrations and videos again
         // for the nested text.
         paragraphs.addMarker("Sidebar");
         renderSection(paragraphs, request.getBook(), request.getChapter(), null, buf, styles);

         appendIndent(buf, request, isCollapsible);
      }

      request.clearBookName();
   }

   /**
    * Each "\v 3" or "\v 3-4" inside the text becomes verse number markup through
    * appendVerseNumber.
    */
   private String expandVerseRefs(String input, VerseRequest request)
   {
      if (input.contains("\\v"))
      {
         String regex = "\\\\v (\\d+(-\\d+)?)";
         Matcher mc = compileLinkPattern(regex).matcher(input);
         StringBuffer buf = new StringBuffer(input.length());
         while (mc.find())
         {
            String location = mc.group(1);

            StringBuilder builder = new StringBuilder();
            appendVerseNumber(location, builder, request);

            mc.appendReplacement(buf, Matcher.quoteReplacement(builder.toString()));
         }

         mc.appendTail(buf);
         input = buf.toString();
      }

      return input;
   }

   /**
    * Emits the data of the page's footnotes (F), endnotes (E), cross references (X) and glossary
    * entries (G) as JavaScript objects for the footnote script.
    */
   private void writeNotes(StringBuilder buf, Bible bible, StyleContext styles)
   {
      if (styles.hasFootnotes() || styles.hasCrossRefs() || styles.hasEndnotes())
      {
         appendLine(buf, "");
         appendLine(buf, "// Footnotes and Cross-references");

         if (styles.hasFootnotes())
         {
            appendFootnoteScript(buf, bible, styles.getFootnotes(), "footnotes", "F");
         }

         if (styles.hasEndnotes())
         {
            appendFootnoteScript(buf, bible, styles.getEndnotes(), "footnotes", "E");
         }

         if (styles.hasCrossRefs())
         {
            appendFootnoteScript(buf, bible, styles.getCrossRefs(), "crossrefs", "X");
         }
      }

      if (styles.hasGlossary())
      {
         appendLine(buf, "");
         appendLine(buf, "// Glossary entries");
         appendFootnoteScript(buf, bible, styles.getGlossary(), "glossary", "G");
      }
   }


   /**
    * The body class names the layout: "browser" for HTML files, then "verse-by-verse", "story" for
    * picture stories, else "single".
    */
   private String getBodyClass(Publication publication)
   {
      boolean isHtml = (outputType == OutputFormat.HTML);

      String bodyClass;

      if (isHtml)
      {
         bodyClass = "browser";
      }
      else if (book.getLayoutMode() == DataSource.VERSE_BY_VERSE)
      {
         bodyClass = "verse-by-verse";
      }
      else if (Publication.isPictureStory(publication))
      {
         bodyClass = "story";
      }
      else
      {
         bodyClass = "single";
      }

      return bodyClass;
   }

   /**
    * Renders one table row. The row text is split at each \tc, \th or \tcr marker into cells;
    * "\tc2-3 B" becomes a td of class tc2 with colspan 2. The table opens at the first row and
    * closes when the next segment is not tr.
    */
   private void writeTableRow(ParagraphState paragraphs, StringBuilder buf,
      StyleContext styles, int index, VerseRequest request)
   {
      endPendingParagraph(buf, request);
      endOpenBlock(buf, request);

      if (!tableOpen)
      {
         buf.append(HtmlRenderer.NEWLINE);
         buf.append(HtmlRenderer.NEWLINE);

         buf.append("<table cellpadding=\"5\">");
         buf.append(HtmlRenderer.NEWLINE);
         tableOpen = true;
      }

      buf.append("<tr>");

      String content = request.getBookName();
      String regex = "\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)";
      Matcher mc = compileLinkPattern(regex).matcher(content);
      StringBuffer formatted = new StringBuffer(request.getBookName().length());

      int startCol, endCol;

      while (mc.find())
      {
         String tag = mc.group(1);

         // Group 2 is the start column and group 3 the optional end column; a missing start counts
         // as 1 and a missing end as the start.
         if (StringUtils.isNotEmpty(mc.group(2)))
         {
            startCol = StringUtils.parseInt(mc.group(2));
         }
         else
         {
            startCol = 1;
         }

         if (StringUtils.isNotEmpty(mc.group(3)))
         {
            endCol = StringUtils.parseInt(mc.group(3));
         }
         else
         {
            endCol = startCol;
         }

         String cell = mc.group(4).trim();
         cell = expandVerseRefs(expandInlineMacros(request.getBook(), request.getChapter(), cell, styles, request), request);

         if (shouldParseReferences(request))
         {
            cell = renderRefs(cell, styles, request.getBook(), request.getChapter());
         }

         String span;

         if (endCol > startCol)
         {
            int colSpan = endCol - startCol + 1;
            span = " colspan=\"" + colSpan + "\"";
            // For a spanned cell the "-3" part is cut from the class, so "tc2-3" becomes "tc2".
            tag = tag.substring(0, tag.indexOf('-'));
         }
         else
         {
            span = "";
         }

         String tableCell = "<td class=\"" + tag + "\"" + span + ">" + cell + "</td>";
         mc.appendReplacement(formatted, Matcher.quoteReplacement(tableCell));
      }

      mc.appendTail(formatted);

      buf.append(formatted);
      buf.append("</tr>");
      buf.append(HtmlRenderer.NEWLINE);

      Segment next;
      if (index < (paragraphs.size() - 1))
      {
         next = (Segment) paragraphs.get(index + 1);
      }
      else
      {
         next = null;
      }

      if ((next == null) || !next.getTag().equals("tr"))
      {
         buf.append("</table>");
         buf.append(HtmlRenderer.NEWLINE);
         tableOpen = false;
      }

      request.clearBookName();
   }

   /**
    * Emits JavaScript for the plan progress buttons: a click walks up to the nearest ancestor with
    * an id and navigates to that id; hidePlanProgressBlock hides the block. Nothing is written
    * when the book has no highlights.
    */
   private void writePlanProgressScript(StringBuilder buf)
   {
      if (book.hasHighlights())
      {
         appendLine(buf, "var els = document.getElementsByClassName(\"plan-progress-button\");");
         appendLine(buf, "var i;");
         appendLine(buf, "");
         appendLine(buf, "for (i = 0; i < els.length; i++) {");
         appendLine(buf, "    els[i].addEventListener(\"click\", function(e) {");
         appendLine(buf, "        var target = e.target;");
         appendLine(buf, "        while (target.id == '') { target = target.parentNode; }");
         appendLine(buf, "        window.location.href = target.id;");
         appendLine(buf, "    });");
         appendLine(buf, "}");
         appendLine(buf, "");
         appendLine(buf, "function hidePlanProgressBlock() {");
         appendLine(buf, "    var el = document.getElementById(\"plan-progress\");");
         appendLine(buf, "    el.style.display = \"none\";");
         appendLine(buf, "}");
      }
   }

   /**
    * The 1-based position of the book in the collection: index 0 gives 1.
    */
   private int getVerseIndex(Bible bible, String chapVsAddress)
   {
      int verseIndex;

      verseIndex = bible.getBookIndex(chapVsAddress) + 1;

      return verseIndex;
   }

   /**
    * Only png, jpg and jpeg, in any case, count as images here.
    */
   private boolean isImageFile(String path)
   {
      String ext = StringUtils.getExtension(path);
      boolean isImage = (ext.equalsIgnoreCase("png")
         || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"));
      return isImage;
   }

   /**
    * Second pass over the names the first pass could not resolve. For each name, every reference
    * term the collection lists is tried, longest first, as the book part of the pattern; stopped
    * mode keeps names from being collected again.
    */
   private String replaceLinkTerms(StyleContext styles, Bible bible,
      Publication publication, String optTerm, String input, LinkScanState results)
   {
      results.removeDuplicates();

      results.setStopped(true);
      LongestFirstComparator comp = new LongestFirstComparator();
      Iterator termIter = results.getHighlights().iterator();

      while (termIter.hasNext())
      {
         String term = (String) termIter.next();

         List refs = bible.getReferencesFor(term);
         Collections.sort(refs, comp);
         Iterator refIter = refs.iterator();

         int index = 0;
         while (refIter.hasNext())
         {
            String ref = (String) refIter.next();

            // The term is escaped for dots and offered next to "\w", so the group also matches
            // text without the term.
            String pattern = ref.replace(".", "\\.") + "|\\w";
            Pattern p = buildReferencePattern(pattern, bible);

            // Only during the last term's pass do bookless references keep the carried book.
            results.setFinished((index == (refs.size() - 1)));
            input = replaceReferences(p, input, styles, results, bible, publication, optTerm);
            index++;
         }
      }

      return input;
   }
	
	/**
	 * Emits the app's selection and annotation JavaScript. An element id plus suffixes "a" to "z"
	 * and "+1", "+2", ... addresses every text div of one verse, so selecting, highlighting and
	 * deselecting reach all parts of a split verse.
	 */
	private void writeSelectionScript(StringBuilder oDoc) {
		appendClickScript(oDoc);
        appendSelectionScript(oDoc);

		appendLine(oDoc, "els = document.getElementsByTagName('div');");
		appendLine(oDoc, "");
		appendLine(oDoc, "for (var i = 0; i < els.length; i++) {");
		appendLine(oDoc, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
		appendLine(oDoc, "        els[i].addEventListener('click', onClickText, false);");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function modifyClassOfElements(id, clsName, select) {");
		appendLine(oDoc, "    modifyClassOfElement(id, clsName, select);");
		appendLine(oDoc, "");
		appendLine(oDoc, "    for (var i = 97; i <= 122; i++) {");
		appendLine(oDoc, "        var letter = String.fromCharCode(i);");
		appendLine(oDoc, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function modifyClassOfElement(id, clsName, select) {");
		appendLine(oDoc, "    var found = false;");
		appendLine(oDoc, "    var i = 0;");
		appendLine(oDoc, "    var el = document.getElementById(id);");
		appendLine(oDoc, "");
		appendLine(oDoc, "    while (el) {");
		appendLine(oDoc, "        if (select) {");
		appendLine(oDoc, "            if (el.className.indexOf(clsName) < 0) {");
		appendLine(oDoc, "                el.className = clsName + ' ' + el.className;");
		appendLine(oDoc, "            }");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "        else {");
		appendLine(oDoc, "            el.className = el.className.replace(clsName, '');");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "        i++;");
		appendLine(oDoc, "        el = document.getElementById(id + '+' + i);");
		appendLine(oDoc, "        found = true;");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "");
		appendLine(oDoc, "    return found;");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function isSelectableText(target) {");
		appendLine(oDoc, "    return (target.className.indexOf('seltxt') >= 0);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function isClickable(target) {");
		appendLine(oDoc, "    return (target.tagName == 'A');");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function selectElements(id) {");
		appendLine(oDoc, "    modifyClassOfElements(id, 'selected', true);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function deselectElements(id) {");
		appendLine(oDoc, "    modifyClassOfElements(id, 'selected', false);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function deselectAllElements() {");
		appendLine(oDoc, "    var els = document.getElementsByTagName('div');");
		appendLine(oDoc, "    for (var i = 0; i < els.length; i++) {");
		appendLine(oDoc, "        if (els[i].id != '') {");
		appendLine(oDoc, "            els[i].className = els[i].className.replace('selected', '');");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function highlightElements(id, penIndex) {");
		appendLine(oDoc, "    var styleName = 'hlp' + penIndex;");		
		appendLine(oDoc, "    modifyClassOfElements(id, styleName, true);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function removeHighlightingFromElements(id) {");
		appendLine(oDoc, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
		appendLine(oDoc, "        var styleName = 'hlp' + penIndex;");		
		appendLine(oDoc, "        modifyClassOfElements(id, styleName, false);");
		appendLine(oDoc, "    }");		
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function removeIdSuffixes(id) {");
		appendLine(oDoc, "    if (id.indexOf('+') > 0) {");
		appendLine(oDoc, "        id = id.substring(0, id.indexOf('+'));");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "");
		// The JavaScript strips the part suffix and anything after the verse number or range, so
		// "3+2" and "3a" both give "3".
		appendLine(oDoc, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
		appendLine(oDoc, "    if (num) {");
		appendLine(oDoc, "        id = id.substring(0, id.indexOf(num) + num.length);");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "");
		appendLine(oDoc, "    return id;");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");		
		
		// Bookmarks added from JavaScript use the same markup as appendBookmarks writes in Java.
		String bookmarkUrl = bookmarkIconUrl();
		appendLine(oDoc, "function addBookmark(sectionId, linkIndex) {");
		appendLine(oDoc, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
		appendLine(oDoc, "    var bookmarkSpan = document.createElement('span');");
		appendLine(oDoc, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
		appendLine(oDoc, "    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"" + bookmarkUrl + "\" class=\"annotation-bookmark\"/>' + '</a>';");
		appendLine(oDoc, "    parentElement.appendChild(bookmarkSpan);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function removeBookmark(index) {");
		appendLine(oDoc, "    var el = document.getElementById('bookmark' + index);");
		appendLine(oDoc, "    el.parentNode.removeChild(el);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");	
	}
	
	private String bookmarkIconUrl() {
		return applyBaseUrl("ic_bookmark_24_red.png");
	}
	
	/**
	 * Start offset of the next chord at or after currentPos, or -1 when there is none.
	 */
	private int findChordStart(String line, int currentPos) {
	    Matcher matcher = CHORD_PATTERN.matcher(line);
	    if (matcher.find(currentPos)) {
	        return matcher.start();
	    }
	    return -1;
	}

	/**
	 * Checks the segments from verseIndex up to the next verse segment; any of them with text
	 * gives false, and reaching the end gives true.
	 */
	private boolean hasNoTextBeforeVerse(ParagraphState paragraphs, int verseIndex) {
		Segment currentSeg = (Segment)paragraphs.get(verseIndex);
		
		while (verseIndex < paragraphs.size() && !currentSeg.getType().equals("v")) {
			if (currentSeg.hasText()) {
				return false;
			}
			else {
				verseIndex++;
				if (verseIndex < paragraphs.size()) {
					currentSeg = (Segment)paragraphs.get(verseIndex);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Starts a verse. First the previous verse's after-blocks, annotations and open paragraphs are
	 * closed, then the verse's block div, anchor and text div are opened and its number is
	 * written.
	 */
	private void writeVerse(ParagraphState paragraphs, StringBuilder oDoc, StyleContext style, 
				VerseRequest request, int paragraphIndex, boolean isAttribute, Segment segment, 
				RenderSettings kanjiHint, boolean layoutAllowed) {
		// The notes and bookmarks of the verse before end its text, and in verse by verse the same
		// verse of the other texts follows it.
		appendAfterBlocks(oDoc, style, request);
		appendAnnotations(oDoc, style, request);
		endPendingParagraph(oDoc, request);
		endPendingParagraph(oDoc, style, request);
		
		// With empty verses hidden (isAttribute), a verse is written only if it has text itself or
		// before the next verse.
		boolean verseTextFollows = hasTextAhead(paragraphs, request.getBookName(), paragraphIndex);
		boolean printVerse = (!isAttribute || verseTextFollows);
		
		if (printVerse) {
			request.setVerseNumber(segment.getVerseNumber());
			
			// For audio-synced scripture the verse's timing entry gives the parse level and label;
			// phrase splitting is tracked only at verse level.
			if (request.isScripture() && request.getVerse().hasAudio()) {
				VerseWriter verseLine = (request.hasReference() ? request.getReference().getEntry(request.getVerseNumber()) : null);
				request.setOrder(verseLine != null ? verseLine.getLevel() : ParseLevel.NONE);
				request.setSuffix(verseLine != null ? verseLine.getLabel() : "");
				request.setCount(0);
				
				if (request.getParseLevel() == ParseLevel.VERSE_LEVEL) {
					request.setHasPhrases(request.getReference().hasPhrases(request.getVerseNumber(), ""));
				}
				else {
					request.setHasPhrases(false);
				}									
			}
			
			// Verse-by-verse layout wraps each verse in a block whose class holds the timing label
			// and whose id is "verseblock-" plus the verse number.
			if (request.isMultiline()) {
				String className = "verse-block-" + request.getSuffix();
				oDoc.append(HtmlRenderer.NEWLINE);
				oDoc.append("<div class=\"");
				oDoc.append(className);
				oDoc.append("\" id=\"verseblock-");
				oDoc.append(request.getVerseNumber());
				oDoc.append("\" >");
			}
			else if (request.isFullText()) {
				oDoc.append(openDiv("verse-block"));
			}
			else if (request.needsVerseSeparator()) {
				oDoc.append(" ");
			}
			
			// EPUB and HTML get an anchor named "v" plus the verse number, the fragment that
			// buildChapterFileName links to.
			switch (outputType) {
			case APP:
				break;
				
			case EPUB:
			case HTML:
				String verseId = request.getVerseNumber();
				oDoc.append("<a id=\"");
				oDoc.append("v");
				oDoc.append(verseId);
				oDoc.append("\"></a>");				
				break;
			}
			
			request.setVerseStarted(true);
			// The verse's text is selectable, and its annotations follow its block (appendAfterBlocks).
			request.setReversed(true);
		}
		
		// Markup buffered in the request before the verse is written now, ahead of any items
		// placed before the verse.
		if (request.hasBuffer()) {
			oDoc.append(request.getBuffer());
			request.clearBuffer();
		}
		
		renderAnyContent(Placement.Position.BEFORE, oDoc, style, request);
		
		// In drop-cap layout the chapter number is written before the chapter's first verse and
		// then cleared.
		if ((request.getLayout() == Layout.DROP_CAP) && request.isChapterStart()) {
			appendDropCap(oDoc, request);
			request.setDropCapText("");
			request.setParagraphStarted(false);
		}
		
		if (printVerse) {
			String verseNum = request.getVerseNumber();
			// The hint colours the verse's text div; its bookmarks and notes are kept for
			// appendAnnotations at the end of the verse.
			Annotation hint = kanjiHint.getHint(verseNum);
			audioRefs = kanjiHint.getBookmarks(verseNum);
			endMarkup = kanjiHint.getNotes(verseNum);
			
			if (request.getParseLevel() == ParseLevel.PHRASE_LEVEL) {
				appendTextDiv(oDoc, VerseWriter.withPhrase(verseNum, request.getPhraseIndex()), hint, request);
			}
			else {
				appendTextDiv(oDoc, verseNum, hint, request);
			}
			
			request.setOffset(0);
			
			String verseText = request.getBookName();
			String displayNum = verseNum;
			
			// A printable verse number may be given between \vp and \vp*
			if (verseText.startsWith("\\vp")) {
				// For "\vp 3a\vp* In the beginning" the shown number is "3a" and the text
				// continues with "In the beginning"; without the closing marker the text stays as
				// it is.
				int delimPos = verseText.indexOf("\\vp*");
				if (delimPos > 0) {
					displayNum = verseText.substring(4, delimPos).trim();
					verseText = verseText.substring(delimPos + 4).trim();
				}
			}
			
			request.setBookName(verseText);
			
			// Verse 1's number is left out only in drop-cap layout with hide-verse-number-1 on,
			// where the large chapter number stands in its place.
			if (!verseNum.equals("1") || (request.getLayout() != Layout.DROP_CAP) || !layoutAllowed) {
				appendVerseNumber(displayNum, oDoc, request);
			}
		}
	}

	/**
	 * Emits the video helpers. An .m3u8 URL is played through hls.js where supported, or natively
	 * where the browser plays HLS; any other URL is put into an iframe. Local files get a video
	 * element with an mp4 source.
	 */
	private void writeVideoScript(StringBuilder oDoc) {
		appendLine(oDoc, "function playOnlineVideo(id, url) {");
		appendLine(oDoc, "    var el = document.getElementById(id);");
		appendLine(oDoc, "    var htmlVideo = \"\";");
		appendLine(oDoc, "    if (url.includes(\".m3u8\")) {");
		appendLine(oDoc, "        var videoId = \"video-\" + Date.now();");
		appendLine(oDoc, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
		appendLine(oDoc, "        el.innerHTML = htmlVideo;");
		appendLine(oDoc, "        var video = document.getElementById(videoId);");
		appendLine(oDoc, "        if (Hls.isSupported()) {");
		appendLine(oDoc, "            var hls = new Hls();");
		appendLine(oDoc, "            hls.loadSource(url);");
		appendLine(oDoc, "            hls.attachMedia(video);");
		appendLine(oDoc, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
		appendLine(oDoc, "            video.src = url;");
		appendLine(oDoc, "            video.addEventListener(\"canplay\", function() { video.play(); });");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "    } else {");
		appendLine(oDoc, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
		appendLine(oDoc, "            \"frameborder=\\\"0\\\" \" +");
		appendLine(oDoc, "            \"referrerpolicy='strict-origin-when-cross-origin' \" +");
		appendLine(oDoc, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
		appendLine(oDoc, "        el.innerHTML = htmlVideo;");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function playVideoFile(id, filename) {");
		appendLine(oDoc, "    var el = document.getElementById(id);");
		appendLine(oDoc, "    var htmlVideo = \"<video controls autoplay>\";");
		appendLine(oDoc, "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
		appendLine(oDoc, "    htmlVideo = htmlVideo + \"</video>\";");
		appendLine(oDoc, "    el.innerHTML = htmlVideo;");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function resetVideo(id, url) {");
		appendLine(oDoc, "    var el = document.getElementById(id);");
		appendLine(oDoc, "    el.innerHTML = \"\";");
		appendLine(oDoc, "}");
	}
		
	/**
	 * The note icon is white for a dark theme and black otherwise.
	 */
	private String noteIconUrl() {
		String filename = (book.getSettings().isDarkTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png");
		return applyBaseUrl(filename);
	}
    
	/**
	 * Reference parsing applies only when the request allows it, and then only on introductions
	 * with ref-parse-introductions on, or on non-scripture or glossary text with
	 * ref-parse-glossary on.
	 */
	private static boolean shouldParseReferences(VerseRequest request) {		
		boolean parseRefs = false;
		
		if (request.isReferenceParsingEnabled()) {
			if (request.isIntroduction() && request.getBook().getCatalog().getBoolean("ref-parse-introductions")) {
				parseRefs = true;
			}
			
			if (!request.isScripture() || ((request.getChapter() != null) && request.getChapter().isGlossary())) {
				if (request.getBook().getCatalog().getBoolean("ref-parse-glossary")) {
					parseRefs = true;
				}
			}			
		}
		
		return parseRefs;
	}
	
	/**
	 * A video marker line only closes the open block and the verse's after-blocks; its own text is
	 * dropped.
	 */
	private void writeTextLine(StringBuilder oDoc, StyleContext style, VerseRequest request) {
		endOpenBlock(oDoc, request);						
		appendAfterBlocks(oDoc, style, request);
		request.setParagraphStarted(true);
		request.clearBookName();
	}
	
	/**
	 * Writes the same verse from one parallel text. The verse is mapped through the text indexes;
	 * the parallel chapter's segments are scanned from the stored position, and every segment from
	 * the matching verse up to the next verse number is written. The position where scanning
	 * stopped is saved for the next verse.
	 */
	private void writeVerseByVerse(int verseNum, BookPosition bookPosition, StringBuilder oDoc, 
			StyleContext style, VerseRequest request) {
		String suffix = "verse-by-verse-" + verseNum;
		String className = "verse-by-verse-verse " + suffix;
		String verseCaller = request.getVerseNumber();			
		Reference refRange = resolveAudioRef(request.getChapter(), request.getVerse(), bookPosition, verseCaller);
		
		// When verse 1 and verse 2 both map to verse 0, the parallel text has nothing for this
		// verse and no block is written.
		if ((refRange != null) && (verseCaller != null) && (verseCaller.equals("1")) && (refRange.getVerse() == 0)) {
			Reference verse2Ref = resolveAudioRef(request.getChapter(), request.getVerse(), bookPosition, "2");
			
			if ((verse2Ref != null) && (verse2Ref.getVerse() == 0)) {
				return;
			}				
		}

		String semicolonReplacement;
		Chapter currentChapter = bookPosition.getChapter();
		
		// The mapped verse may lie in another chapter of the parallel text; that chapter is looked
		// up and the listener is told.
		if (refRange != null) {
			if (refRange.getChapterNumber() != currentChapter.getNumber()) {
				currentChapter = bookPosition.getPublication().findPage(refRange.getChapterNumber());
				notifyListener(bookPosition.getBible(), bookPosition.getPublication(), currentChapter);
			}
			
			semicolonReplacement = refRange.getVerses();
		}
		else {
			semicolonReplacement = verseCaller;
		}	
		
		// A mapped range such as "3-5" is kept as a range so parallel verse numbers can be
		// compared by overlap.
		VerseRange currentVerseRange = (VerseRange.isValid(semicolonReplacement) ? new VerseRange(semicolonReplacement) : null);
		boolean matchFound = false;
		oDoc.append(openDiv(className));
		boolean isFirstVerse=(bookPosition.getIndex() <= 0);
		
		for (int i=bookPosition.getIndex(); i<currentChapter.getParagraphState().size(); i++) {
			Segment nextSeg = (Segment)currentChapter.getParagraphState().get(i);
			String nextType = nextSeg.getType();
			AbstractCollection flowMarkup = ParagraphStyle.getTypes(getStyleMap().find(nextType));
			// Once a match is found, every following segment up to the next verse belongs to it.
			boolean tagNewVerse = (matchFound && !nextSeg.getType().equals("v"));
			
			// Verse segments match by equal number, by a parallel range containing this verse or
			// by overlapping ranges; e.g. this verse "4" matches a parallel "3-5".
			if (!tagNewVerse && flowMarkup.contains(ParagraphStyle.VERSE_NUMBER)) {
				String nextVerseNum = nextSeg.getVerseNumber();
				
				if (nextVerseNum.equals(semicolonReplacement)) {
					tagNewVerse = true;
				}
				else if (nextVerseNum.contains("-")) {
					VerseRange nextVerseRange = new VerseRange(nextVerseNum);
					
					if (currentVerseRange == null) {
						currentVerseRange = new VerseRange(semicolonReplacement);
						tagNewVerse = currentVerseRange.intersects(nextVerseRange);
					}
					else {
						tagNewVerse = nextVerseRange.contains(currentVerseRange);
					}
				}
				else if (currentVerseRange != null) {
					tagNewVerse = new VerseRange(nextVerseNum).intersects(currentVerseRange);
				}
				
				isFirstVerse = false;
			}
			else if ((semicolonReplacement != null) && (semicolonReplacement.equals("0") || semicolonReplacement.equals("1")) && isFirstVerse && 
					(flowMarkup.contains(ParagraphStyle.PARAGRAPH) || nextType.equals("d"))) {
				// For verse 0 or 1, paragraphs and "d" titles before the first verse of the
				// parallel chapter are written too.
				tagNewVerse = true;
			}			
			
			if (tagNewVerse) {
				matchFound = true;
				
				// Headings are skipped except "d" titles, blank lines add nothing, and each
				// paragraph or poetry line starts a new div of the same class.
				if (!flowMarkup.contains(ParagraphStyle.SECTION_HEADING) || nextType.equals("d")) {
					if (!flowMarkup.contains(ParagraphStyle.BLANK_LINE)) {
						if (flowMarkup.contains(ParagraphStyle.PARAGRAPH) || flowMarkup.contains(ParagraphStyle.POETRY) || flowMarkup.contains(ParagraphStyle.LIST)) {
							oDoc.append("</div><div class=\"");
							oDoc.append(className);
							oDoc.append("\">");
						}
						
						String nextSegText = nextSeg.getText();
						
						if (StringUtils.isNotEmpty(nextSegText)) {
							oDoc.append(expandInlineMacros(bookPosition.getBible(), bookPosition.getPublication(), nextSegText, style, request));
						}
					}
				}
			}
			else if (matchFound) {
				// The first segment after the match is where the next call starts.
				bookPosition.setIndex(i);
				break;
			}
		}
		
		appendTextDivEnd(oDoc);				
	}

	/**
	 * Chapter number layout: the publication's own setting wins over the collection or app
	 * setting, which defaults to drop cap.
	 */
	private Layout chapterNumberFormat(Publication bookForNav) {
		Layout format = Layout.fromName(getSettingValue("chapter-number-format", Layout.DROP_CAP.getName()));
		
		if (bookForNav != null) {
			String formatName = bookForNav.getNotes().getValue("chapter-number-format");
			
			if (StringUtils.isNotEmpty(formatName)) {
				format = Layout.fromName(formatName);
			}			
		}
				
		return format;
	}
	
	/**
	 * A phrase may end at any character of the audio phrase end characters, plus the given extra
	 * characters when there are any.
	 */
	private boolean isSeparatorChar(char ch, String previousChars) {
		if (audioPhraseEndChars != null) {
			if (StringUtils.isNotEmpty(previousChars)) {
				return ((audioPhraseEndChars + previousChars).indexOf(ch) >= 0);
			}
			else if (audioPhraseEndChars.indexOf(ch) >= 0) {
				return true;
			}
			
		}
		
		return false;				
	}
	
	/**
	 * Reloads the collection's reference, note-caller and study-box settings at the start of a
	 * section; without a collection only the state is reset and the left-to-right quote sets are
	 * used.
	 */
	private void loadSettings(Bible bible, Publication bookForNav) {
		resetState();
		
		if (bible != null) {
			Catalog bibleProperties = bible.getCatalog();
			inlineStyles = bibleProperties.getBoolean("show-scripture-refs");
			
			String separatorText = bibleProperties.getString("ref-chapter-verse-separator", ":");
			setChapterSeparator(separatorText);
			
			separatorText = bibleProperties.getString("ref-verse-range-separator", "-");
			setVerseRangeSeparator(separatorText);
			
			chapterRangeSeparator = bibleProperties.getString("ref-chapter-range-separator", "\u2014");
			audioPath = bibleProperties.getString("ref-verse-list-separator", ",");
			bodyClass = bibleProperties.getString("ref-extra-material", "");
			
			cacheEnabled = bibleProperties.getBoolean("show-footnotes");
			footnoteMode = TextFormat.fromValue(bibleProperties.getString("footnote-caller-type"));
			String defaultSymbol = TextFormat.DEFAULT.getSymbol();
			currentVerseText = bibleProperties.getString("footnote-caller-symbol", defaultSymbol);
			footnoteMarkers = splitCommaList(currentVerseText);
			
			crossrefsEnabled = bibleProperties.getBoolean("show-cross-refs");
			crossRefMode = TextFormat.fromValue(bibleProperties.getString("crossref-caller-type"));
			crossRefCallerSymbol = bibleProperties.getString("crossref-caller-symbol", defaultSymbol);
			crossRefMarkers = splitCommaList(crossRefCallerSymbol);
			
			showExplanatoryTextBox = bibleProperties.getBoolean("study-bible-explanatory-text-box");
			explanatoryTextCollapsible = bibleProperties.getBoolean("study-bible-explanatory-text-collapsible");
			
			// Extra-material abbreviations are sorted longest first and the patterns embedding
			// them are rebuilt.
			if (StringUtils.isNotEmpty(bodyClass)) {
				sortBookAbbreviations();
				clearPatterns();
			}
			
			hasIntro = shouldShowVerseNumbers(bookForNav);
		}
		
		setQuoteChars(bible);
	}
	
	private void writeChapterNavigation(StringBuilder oDoc, Publication bookForNav, Chapter currentChapter, String href) {
		String previousBook;
		String nextBook;
		String previousChapter;
		String nextChapter;
		
		previousBook = getHeaderHtml();
		previousChapter = getAuthorHtml();
		nextBook = getCopyrightHtml();
		nextChapter = getFooterHtml();
		writeNavigationBar(oDoc, bookForNav, currentChapter, href, previousBook, previousChapter, nextBook, nextChapter);
	}

	/**
	 * Picks "." when the text holds a number, dot and number ("Gen 1.2"), else ":" when it holds
	 * "1:2"; otherwise the given separator stays.
	 */
	private String getChapterVerseSeparator(String chapterVerseSeparator, String foundSeparator) {
		if (StringUtils.isNotEmpty(chapterVerseSeparator)) {
			if (chapterVerseSeparator.matches(".*\\d+\\.\\d+.*")) {
				foundSeparator = ".";
			}
			else if (chapterVerseSeparator.matches(".*\\d+:\\d+.*")) {
				foundSeparator = ":";
			}
		}
		
		return foundSeparator;
	}

	/**
	 * APP links are "R-" plus the index the style context gives the reference. EPUB links point to
	 * the chapter file only when the book is among the sections. HTML links point to the .html
	 * file name.
	 */
	private String buildCrossRefLink(Bible masterBible, Reference targetRef, StyleContext p) {
		String link = "";		
		
		switch (outputType) {
		case APP:
			if (p != null) {
				link = "R-" + p.addReference(targetRef);				
			}
			break;
			
		case EPUB:
			if (isInBook(targetRef)) {
				link = buildChapterFileName(masterBible, targetRef);
			}
			
			break;
			
		case HTML:
			link = buildChapterFileName(masterBible, targetRef).replace(".xhtml", ".html");
			break;	
		}
		
		return link;
	}

	/**
	 * A placement matches when its reference has no collection id or this collection's id, and
	 * names this book and chapter; a placement with no reference never matches.
	 */
	private boolean isSameReference(Bible masterBible, Publication bookForNav, Chapter currentChapter, Placement registration) {
		if (StringUtils.isNotEmpty(registration.getReference())) {
			Reference targetRef = new Reference(registration.getReference());
			
			if (targetRef.hasBibleId() && !targetRef.getBibleId().equals(masterBible.getId())) {
				return false;
			}
			
			if (targetRef.getBookId().equals(bookForNav.getBookId()) && 
					(targetRef.getChapterNumber() == currentChapter.getNumber())) {				
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Display flags come from the app features, except showAnnotations, which comes from the app
	 * config of the attached settings.
	 */
	private void loadDisplayFlags() {
		showChapterNumbers = isSettingEnabled("show-chapter-numbers");
		audioHighlight = isSettingEnabled("show-illustrations");
		zoomIllustrations = isSettingEnabled("zoom-illustrations");
		hasScripts = isSettingEnabled("wj-enabled") && isSettingEnabled("show-red-letters");
		inlineFootnotes = isSettingEnabled("show-glossary-words");
		showAnnotations = !document.getConfig().isEnabled("annotation-notes");
	}

	/**
	 * Writes the navigation bar: previous book, previous chapter, book title, chapter title, next
	 * chapter, next book. The book buttons appear when either book link exists; the chapter
	 * buttons appear when either chapter link exists and the book is not plan notes. The titles
	 * open the menus only when the matching buttons are shown.
	 */
	public static void writeNavigationBar(StringBuilder oDoc, Publication bookForNav, 
			Chapter currentChapter, String navBarClass, String previousBook, 
			String previousChapter, String nextBook, String nextChapter) {
		String bookTitle = bookForNav.getName();
		boolean firstColumn = StringUtils.isNotEmpty(previousBook) || StringUtils.isNotEmpty(nextBook);
		boolean planNotes = Publication.isPlanNotes(bookForNav);
		boolean secondColumn = !planNotes && (StringUtils.isNotEmpty(previousChapter) || StringUtils.isNotEmpty(nextChapter));
		
		oDoc.append("<div class=\"");
		oDoc.append(navBarClass);
		oDoc.append("\">");
		oDoc.append(HtmlRenderer.NEWLINE);
		
		if (firstColumn) {
			oDoc.append("  ");
			StringBuilder writer = new StringBuilder();
			writer.append("<a href='");
			writer.append(previousBook);
			writer.append("' title='");
			writer.append(HtmlRenderer.translate("Navigation_Previous_Book"));
			writer.append("'>");
			writer.append("&nbsp;");
			writer.append("&lt;");
			writer.append("&lt;");
			writer.append("&nbsp;");
			writer.append("</a>");
			
			HtmlRenderer.appendSpan(oDoc, "button", writer.toString());
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		if (secondColumn) {
			oDoc.append("  ");
			StringBuilder writer = new StringBuilder();
			writer.append("<a href='");
			writer.append(previousChapter);
			writer.append("' title='");
			writer.append(HtmlRenderer.translate("Navigation_Previous_Chapter"));
			writer.append("'>");
			writer.append("&nbsp;");
			writer.append("&nbsp;");
			writer.append("&lt;");
			writer.append("&nbsp;");
			writer.append("&nbsp;");
			writer.append("</a>");
			
			HtmlRenderer.appendSpan(oDoc, "button",  writer.toString());							
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		oDoc.append("  ");			
		String htmlBookTitle = "&nbsp;&nbsp;" + bookTitle + "&nbsp;&nbsp;";
		
		if (firstColumn) {	
			oDoc.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
			oDoc.append(htmlBookTitle);
			oDoc.append("</a></span>");
		}
		else {
			oDoc.append("<span id=\"book-selector\">");
			oDoc.append(htmlBookTitle);
			oDoc.append("</span>");
		}
		
		oDoc.append(HtmlRenderer.NEWLINE);
		
		if ((currentChapter != null) && !planNotes) {
			// An introduction is shown as "i" in the chapter selector.
			String chapterTitle = currentChapter.isIntroduction() ? "i" : currentChapter.getTitle();			
			String htmlChapterTitle = "&nbsp;&nbsp;" + chapterTitle + "&nbsp;&nbsp;";				
			
			if (secondColumn) {	
				oDoc.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
				oDoc.append(htmlChapterTitle);
				oDoc.append("</a></span>");
			}
			else {
				oDoc.append("<span id=\"chapter-selector\">");
				oDoc.append(htmlChapterTitle);
				oDoc.append("</span>");
			}
			
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		if (secondColumn) {
			oDoc.append("  ");
			StringBuilder writer = new StringBuilder();
			writer.append("<a href='");
			writer.append(nextChapter);
			writer.append("' title='");
			writer.append(HtmlRenderer.translate("Navigation_Next_Chapter"));
			writer.append("'>");
			writer.append("&nbsp;");
			writer.append("&nbsp;");
			writer.append("&gt;");
			writer.append("&nbsp;");
			writer.append("&nbsp;");
			writer.append("</a>");
			
			HtmlRenderer.appendSpan(oDoc, "button", writer.toString());
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		if (firstColumn) {
			oDoc.append("  ");
			StringBuilder writer = new StringBuilder();
			writer.append("<a href='");
			writer.append(nextBook);
			writer.append("' title='");
			writer.append(HtmlRenderer.translate("Navigation_Next_Book"));
			writer.append("'>");
			writer.append("&nbsp;");
			writer.append("&gt;");
			writer.append("&gt;");
			writer.append("&nbsp;");
			writer.append("</a>");
			
			HtmlRenderer.appendSpan(oDoc, "button", writer.toString());
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		oDoc.append("</div>");
		oDoc.append(HtmlRenderer.NEWLINE);
	}
	/**
	 * Start and end offsets of a word, both inclusive.
	 */
	private static class IndexPair {
		private final int end;
		private final int start;

		IndexPair(final int start, final int end) {
			this.start = start;
			this.end = end;
		}

		public int getEnd() {
			return this.end;
		}

		public int getStart() {
			return this.start;
		}
	}

	/**
	 * Moves from index to the first whitespace, stopping early at the next chord, so a word never
	 * swallows the chord after it.
	 */
	private int findWordEnd(final String text, int index) {
		int limit = this.findChordStart(text, index);
		if (limit < 0) {
			limit = text.length();
		}

		while (index < limit && !Character.isWhitespace(text.charAt(index))) {
			++index;
		}

		return index;
	}

	private String formatLink(final String style, final String text) {
		return this.formatLinkWithTitle(style, text, (String) null);
	}

	private void appendManifestLinks(final StringBuilder builder) {
		this.appendLine(builder, "");
		this.appendLine(builder, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
		this.appendLine(builder, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
		this.appendLine(builder, "");
	}

	private String getCloseIconSource() {
		String iconName = this.book.getSettings().isDarkTheme() ? "ic_close_white_18.png" : "ic_close_black_18.png";
		return this.applyBaseUrl(iconName);
	}

	/**
	 * A non-empty tooltip replaces the visible text rather than adding a title attribute. With an
	 * href the text is wrapped in a link inside a reflink span; without one only the text is
	 * returned.
	 */
	private String formatLinkWithTitle(final String href, final String fallbackText, final String tooltip) {
		String displayText = StringUtils.hasText(tooltip) ? tooltip : fallbackText;
		if (StringUtils.hasText(href)) {
			StringBuilder anchor = new StringBuilder();
			anchor.append("<a href=\"");
			anchor.append(href);
			anchor.append("\">");
			anchor.append(displayText);
			anchor.append("</a>");
			return this.buildSpan("reflink", anchor.toString());
		} else {
			return displayText;
		}
	}

	/**
	 * True when a section's book id equals the book name of the reference; with no sections it is
	 * false.
	 */
	private boolean isInBook(final Reference reference) {
		if (this.getSections() != null) {
			Iterator items = this.getSections().iterator();

			while (items.hasNext()) {
				Publication chapter = (Publication) items.next();
				if (chapter.getBookId().equals(reference.getBookName())) {
					return true;
				}
			}
		}

		return false;
	}

	private void appendStyle(final Bible bible, final Publication publication) {
		this.writeLine("<style type=\"text/css\">");
		this.appendStyles(this.out, bible, publication);
		this.writeLine("</style>");
	}

	private String getIconClass() {
		return this.hasRtlDirection() ? "icon-left" : "icon-right";
	}

	/**
	 * Returns emptySection.
	 */
	private boolean isInlineStyles() {
		return this.emptySection;
	}

	/**
	 * Every src of a png, jpg, jpeg or gif is rewritten to the resolved resource path; other
	 * sources stay as they are.
	 */
	private String rewriteImageSources(final Bible bible, final Publication publication, final String body) {
		StringBuffer result = new StringBuffer(body.length());

		Matcher matcher = this.compileLinkPattern("(?:src|SRC)=[\"\'](.*?)[\"\']").matcher(body);
		while (matcher.find()) {
			String source = matcher.group(1);
			String extension = StringUtils.getExtension(source);
			matcher.appendReplacement(result, Matcher.quoteReplacement(
					!extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg")
							&& !extension.equalsIgnoreCase("gif") ? matcher.group(0)
							: "src=\"" + this.resolveResource(StringUtils.normalizePath(source), bible, publication) + "\""));
		}

		matcher.appendTail(result);
		return result.toString();
	}

	/**
	 * The empty book and chapter menu divs come before the fixed top toolbar with its navigation
	 * bar.
	 */
	private void appendTopToolbar(final StringBuilder builder, final Publication publication, final Chapter chapter) {
		if (this.isToolbarVisible()) {
			builder.append("<div id=\"book-menu\"></div>");
			builder.append(HtmlRenderer.NEWLINE);
			builder.append("<div id=\"chapter-menu\"></div>");
			builder.append(HtmlRenderer.NEWLINE);
			builder.append(HtmlRenderer.NEWLINE);
			builder.append("<div id=\"toolbar-top\">");
			builder.append(HtmlRenderer.NEWLINE);
			this.writeChapterNavigation(builder, publication, chapter, "navigation-top");
			builder.append("</div>");
			builder.append(HtmlRenderer.NEWLINE);
			builder.append(HtmlRenderer.NEWLINE);
		}

	}

	/**
	 * Link text of a resource block by its title type: the formatted reference, the collection
	 * title, or custom text with %reference% replaced; an unknown type gives "".
	 */
	private String buildLinkText(final VerseRequest request, final ResourceEntry entry, final Reference reference) {
		String linkText;
		String entryKind = entry.getSettings().getString("title-type", "reference");
		switch (entryKind) {
		case "reference":
			linkText = this.book.buildReference(request.getBook(), reference, false, true);
			return linkText;
		case "collection-title":
			linkText = entry.getName();
			return linkText;
		case "custom":
			linkText = entry.getText();
			if (linkText.contains("%reference%")) {
				String replacement = this.book.buildReference(request.getBook(), reference, false, true);
				linkText = linkText.replace("%reference%", replacement);
			}

			return linkText;
		default:
			return "";
		}
	}

	private boolean shouldShowChapterNumber(final Publication publication) {
		boolean show = this.showChapterNumbers;
		if (publication != null) {
			if (publication.isPlanNotesMode()) {
				return false;
			}

			// Category 0: a book outside the Bible's numbered books; 1: a book of one chapter.
			int bookCategory = !BookHelper.isNumbered(publication.getBookId()) ? 0 : (BookHelper.chapterCount(publication.getBookId()) == 1 ? 1 : 2);
			if (bookCategory == 1) {
				return false;
			}
			show = publication.getNotes().has("show-chapter-numbers") ? publication.getNotes().getBoolean("show-chapter-numbers") : show;
			// A book of category 0 with a single page shows no chapter number
			if (bookCategory == 0 && publication.getPages().size() <= 1) {
				return false;
			}
		}
		return show;
	}

	private void resetRotationIndex() {
		this.rotationIndex = 0;
	}

	/**
	 * Each parallel text gets a verse-by-verse-N block, numbered from 1 in the order of the
	 * selected collections, which matches the div.verse-by-verse-N styles of
	 * appendVerseByVerseStyles.
	 */
	private void appendVerseByVerse(final StringBuilder builder, final StyleContext context, final VerseRequest request) {
		if ((this.footerEntries != null) && (this.footerEntries.length > 0)) {
			this.openClassDiv(builder, "verse-by-verse-block");
			int index = 1;

			for (BookPosition position : this.footerEntries) {
				if (position != null && position.hasChapter()) {
					this.writeVerseByVerse(index, position, builder, context, request);
				}
				++index;
			}

			this.appendCloseDiv(builder);
		}
	}

	/**
	 * Writes one bookmark link per pending bookmark, "B-" plus its index in the context, then
	 * clears the list; a non-empty id wraps them in a span that the JavaScript addBookmark can add
	 * to.
	 */
	private void appendBookmarks(final StringBuilder builder, final StyleContext context, final String id) {
		boolean startsSpan = StringUtils.hasText(id);
		if (startsSpan) {
			builder.append("<span id=\"bookmarks");
			builder.append(id);
			builder.append("\">");
		}

		int bookmarkIndex;
		if (this.audioRefs != null) {
			int count = this.audioRefs.size();

			for (int refIndex = 0; refIndex < count; ++refIndex) {
				Annotation hint = (Annotation) this.audioRefs.get(refIndex);
				bookmarkIndex = context.indexOf(hint);
				String bookmarkImage = "<img src=\"" + this.bookmarkIconUrl() + "\" class=\"annotation-bookmark\"/>";
				String links = "<a href=\"B-" + bookmarkIndex + "\">" + bookmarkImage + "</a>";
				builder.append("<span id=\"bookmark");
				builder.append(bookmarkIndex);
				builder.append("\">");
				builder.append(links);
				builder.append("</span>");
			}

			this.audioRefs = null;
		}
		if (startsSpan) {
			builder.append("</span>");
		}

	}

	/**
	 * Book-name pattern: an optional "1 ", "2 " or "3 " followed by letters, marks, spaces and the
	 * collection's extra book letters, with "-" escaped so it stays literal inside the character
	 * class.
	 */
	private Pattern getWordPattern(final Bible bible) {
		if (this.linkPattern == null) {
			String letterClass = "(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s"
					+ this.book.getBookLetters(bible).replace("-", "\\-") + "]*";
			this.linkPattern = this.buildReferencePattern(letterClass, bible);
		}

		return this.linkPattern;
	}

	/**
	 * The publication's show-verse-numbers setting wins over the feature.
	 */
	private boolean shouldShowVerseNumbers(final Publication publication) {
		boolean show = this.hasFeature("show-verse-numbers");

		if (publication != null) {
			return publication.getNotes().has("show-verse-numbers") ? publication.getNotes().getBoolean("show-verse-numbers") : show;
		}
		return show;
	}

	private void clearPatterns() {
		this.linkPattern = null;
		this.chordPattern = null;
		this.chapterRangePattern = null;
	}

	/**
	 * Writes a verse number span followed by a verse space span; right-to-left and end-of-ayah
	 * styles add direction marks. In the app the number becomes a "V-" link.
	 */
	private void appendVerseNumber(final String verse, final StringBuilder builder, final VerseRequest request) {
		if (this.hasIntro) {
			Bible book = request.getBook();
			Publication publication = request.getChapter();
			String number = book.localizeNumber(publication, verse);
			String attribute = "v";
			ThemeSettings settings = book.getFont(publication);
			boolean rangeNumber = number.contains("-");
			// End-of-ayah style puts U+200F and the U+06DD sign before the number and again after
			// a range hyphen. For example "3-5" becomes "&#x200f;&#x06dd;3&#x200f;-&#x06dd;5". If
			// the number already has a mark before the hyphen, only the sign is added.
			if (settings.getVerseNumberStyle() == VerseNumberStyle.END_OF_AYAH) {
				number = "&#x200f;&#x06dd;" + number;
				if (rangeNumber) {
					if (number.contains("&#x200f;-")) {
						number = number.replace("-", "-&#x06dd;");
					} else {
						number = number.replace("-", "&#x200f;-&#x06dd;");
					}
				}

				attribute = "v" + " " + "ayah";
			} else if (settings.isRightToLeft()) {
				number = "&#x200f;" + number;
				if (rangeNumber && !number.contains("&#x200f;-")) {
					number = number.replace("-", "&#x200f;-");
				}
			}

			// Only the app gets clickable verse numbers.
			boolean isInteractive = this.outputType == OutputFormat.APP;
			if (isInteractive) {
				builder.append("<a href=\"V-");
				builder.append(verse);
				builder.append("\" class=\"");
				builder.append("verse-link");
				builder.append("\">");
			}

			builder.append(this.wrapInSpan(attribute, number));
			if (isInteractive) {
				builder.append("</a>");
			}

			builder.append(this.vspLabel());
		}

	}

	/**
	 * Notes and bookmarks are written once per verse: the request remembers the last verse they
	 * were written for.
	 */
	private void appendAnnotations(final StringBuilder builder, final StyleContext context, final VerseRequest request) {
		String title = request.getTitle();
		String prefix = request.getAnnotatedVerse();
		if (!prefix.equals(title)) {
			this.appendNotes(builder, context);
			this.appendBookmarks(builder, context, title);
			request.setAnnotatedVerse(title);
		}

	}

	/**
	 * Builds the reference pattern (groups as in replaceReferences). Numbers have one to three
	 * digits; a verse may not be followed by another chapter-verse pair or a capital letter, so
	 * "3:16 Then" keeps "Then" out; and nothing inside a tag, or before a closing tag with no
	 * other tag in between, is matched.
	 */
	private Pattern buildReferencePattern(final String keyword, final Bible bible) {
		String bookPrefix;
		if (StringUtils.hasText(this.bodyClass)) {
			bookPrefix = "(" + this.bodyClass + ")?";
		} else {
			bookPrefix = "()";
		}
		boolean chapterSepIsDot = this.chapterSeparator.equals(".");
		String chapterSep = chapterSepIsDot ? "\\." : this.chapterSeparator;
		boolean verseSepIsDot = this.audioPath.equals(".");
		String verseSep = verseSepIsDot ? "\\." : this.audioPath;
		// With "-" as the chapter range separator, the non-breaking hyphen is accepted as well.
		String rangeSeparators = this.chapterRangeSeparator.equals("-") ? this.chapterRangeSeparator + "|" + '‑'
				: this.chapterRangeSeparator;
		String verseRangeSep = "(\\d{1,3})" + chapterSep + "(\\d{1,3})(" + rangeSeparators + ")(\\d{1,3})" + chapterSep + "(\\d{1,3})";
		String verseSeparators = this.chapterRangeSeparator;
		if (!verseSeparators.equals(this.hyphen)) {
			verseSeparators += "|" + (this.hyphen.equals("-") ? "\\-" : this.hyphen);
		}

		// The non-breaking hyphen is allowed whenever a plain hyphen separates ranges.
		if (this.chapterRangeSeparator.equals("-") || this.hyphen.equals("-")) {
			verseSeparators = verseSeparators + "|" + '‑';
		}

		String endPunctuation = "(?!(?:\\d*" + chapterSep + "\\d)|(?:\\d?\\p{Lu})|(?:\\d?\\s\\p{Lu}))";
		String verseRange = "\\d{1,3}" + endPunctuation + "(?:[\\u200f]?(?:" + verseSeparators + ")\\d{1,3})?";
		String verses = "(" + verseRange + "(?:" + verseSep + "\\s?" + verseRange + ")*)";
		String chapterGroup = "([" + verseSeparators + chapterSep + "])";
		String chapterReference = "(\\d{1,3})(?:[\\u200f]?" + chapterGroup + verses + ")?";
		String references = "(" + verseRangeSep + ")|(" + chapterReference + ")";
		String pattern = bookPrefix + "(?:(" + keyword + ")\\s)?(?:" + references + ")" + bookPrefix;
		return this.compileLinkPattern(pattern + "(?![^<]*>|[^<>]*</)");
	}

	private boolean isToolbarVisible() {
		return this.showHeadersFlag;
	}

	/**
	 * Writes one note icon link per pending note, "N-" plus its index in the context, then clears
	 * the list.
	 */
	private void appendNotes(final StringBuilder builder, final StyleContext context) {
		if (this.endMarkup != null) {
			int count = this.endMarkup.size();

			for (int i = 0; i < count; ++i) {
				Annotation hint = (Annotation) this.endMarkup.get(i);
				int noteIndex = context.indexOf(hint);
				String noteImage = "<img src=\"" + this.noteIconUrl() + "\" class=\"annotation-note\"/>";
				String link = "<a href=\"N-" + noteIndex + "\">" + noteImage + "</a>";
				builder.append(this.buildSpan("note", link));
			}

			this.endMarkup = null;
		}

	}

	/**
	 * Scales the app line spacing by this collection's line height over the first book's: spacing
	 * 120 with line heights 30 and 20 gives 180. The publication's own positive line height
	 * replaces the collection's; a missing height leaves the spacing as it is.
	 */
	private int computeScaledWidth(final Bible bible, final Publication chapter) {
		int bookWidth = this.book.getFirstBook().getStyleInfo().getLineHeight();
		int bibleWidth = bible.getStyleInfo().getLineHeight();
		if (bookWidth <= 0 || bibleWidth <= 0) {
			return this.document.getSpacing();
		}
		double ratio = (double) (chapter != null && chapter.getSettings().getLineHeight() > 0 ? chapter.getSettings().getLineHeight() : bibleWidth)
				/ (double) bookWidth;
		return (int) ((double) this.document.getSpacing() * ratio);
	}

	/**
	 * Chapter range pattern: "3—5" gives groups "3" and "5"; a right-to-left mark may stand before
	 * the separator, and "-" also admits the non-breaking hyphen.
	 */
	private Pattern getChapterRangePattern() {
		if (this.chapterRangePattern == null) {
			String separator = this.chapterRangeSeparator;
			String rangeSep = separator.equals("-") ? separator + "\\u2011" : separator;
			this.chapterRangePattern = this.compileLinkPattern("(\\d{1,3})(?:[\\u200f]?[" + rangeSep + "](\\d{1,3}))?");
		}

		return this.chapterRangePattern;
	}

	/**
	 * Button and panel styles for collapsible blocks; the panel's max-height starts at 0, and the
	 * toggle script sets it.
	 */
	private void appendCollapsibleStyles(final StringBuilder builder) {
		appendLine(builder, ".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }");
		appendLine(builder, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }");
		appendLine(builder, ".active:after { content: '\\2212'; }");
		appendLine(builder, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }");
	}

	/**
	 * Splits at commas, trims each item and drops empty ones: " *, †,," gives "*" and "†".
	 */
	private List splitCommaList(final String segment) {
		List values = new ArrayList();
		Iterator parts = StringUtils.split(segment, ',').iterator();

		while (parts.hasNext()) {
			String value = ((String) parts.next()).trim();
			if (StringUtils.hasText(value)) {
				values.add(value);
			}
		}

		return values;
	}

	/**
	 * True only when the whole string is one opening or closing tag.
	 */
	private boolean matchesPattern(final String value) {
		if (this.titlePattern == null) {
			this.titlePattern = this.compileLinkPattern("</?[a-zA-Z][^>]*>");
		}

		return this.titlePattern.matcher(value).matches();
	}

	/**
	 * Videos are hidden only for a supported book whose display-videos-in-bible-text setting is
	 * HIDDEN.
	 */
	private boolean shouldDisplayVideos(Publication chapter) {
		String value = getSettingValue("display-videos-in-bible-text", ImageDisplay.NORMAL.getValue());
		ImageDisplay visibility = ImageDisplay.fromValue(value);
		return !Publication.isSupportedBook(chapter) || visibility != ImageDisplay.HIDDEN;
	}

	/**
	 * The default line-height percentage; appendStyleSheet writes a line-height only when the
	 * computed value differs.
	 */
	private int getOffset(final Bible bible, final Publication publication) {
		return 100;
	}

	/**
	 * Joins the last words of a line with no-break spaces, so a short tail of at most 14 visible
	 * characters does not wrap alone. In "Then he went back home again", "home again" (10)
	 * qualifies but "back home again" (15) does not, so only the space before "again" changes.
	 */
	private String keepShortLinesTogether(String text) {
		List ranges = this.findWordRanges(text);
		if (ranges.size() > 1) {
			int first = ranges.size() - 2;
			IndexPair last = (IndexPair) ranges.get(ranges.size() - 1);
			// Finds the first of the trailing words that together take at most 14 visible characters
			if (this.countVisibleChars(text, ((IndexPair) ranges.get(first)).getStart(), last.getEnd() + 1) <= 14) {
				while (first > 0
						&& this.countVisibleChars(text, ((IndexPair) ranges.get(first - 1)).getStart(), last.getEnd() + 1) <= 14) {
					--first;
				}

				StringBuilder builder = new StringBuilder(text);
				boolean changed = false;
				// Joins those words with non-breaking spaces
				for (int i = ranges.size() - 1; i > first; --i) {
					IndexPair previous = (IndexPair) ranges.get(i - 1);

					for (int pos = ((IndexPair) ranges.get(i)).getStart() - 1; pos > previous.getEnd(); --pos) {
						if (Character.isWhitespace(builder.charAt(pos)) && !this.isInsideTag(builder, pos)) {
							builder.replace(pos, pos + 1, nonBreakingSpace);
							changed = true;
						}
					}
				}

				if (changed) {
					text = builder.toString();
				}
			}
		}
		return text;
	}

	/**
	 * Each footer line gets its own footer-line div with a footer span.
	 */
	private void appendFooterLines(final StringBuilder builder, final String text) {
		List footerLines = StringUtils.splitLines(text);

		for (String footerLine : (List<String>) footerLines) {
			builder.append("<div class=\"footer-line\">");
			builder.append("<span class=\"footer\">");
			builder.append(footerLine);
			builder.append("</span>");
			builder.append("</div>");
		}

	}

	/**
	 * The language code of the publication, then of the collection's style info, then of the
	 * collection's language, else "".
	 */
	private String getLabelText(final Bible bible, final Publication publication) {
		if (publication != null && StringUtils.isNotEmpty(publication.getSettings().getLanguageCode())) {
			return publication.getSettings().getLanguageCode();
		} else if (bible != null && StringUtils.isNotEmpty(bible.getStyleInfo().getLanguageCode())) {
			return bible.getStyleInfo().getLanguageCode();
		} else {
			return bible != null && bible.getLanguage() != null ? bible.getLanguage().getCode() : "";
		}
	}

	private void notifyListener(final Bible bible, final Publication chapter, final Chapter source) {
		if (this.bookWriter != null) {
			this.bookWriter.onLoaded(bible, chapter, source);
		}

	}

	/**
	 * Every separator change drops the cached patterns, which embed it.
	 */
	private void setChapterSeparator(final String separator) {
		this.chapterSeparator = separator;
		this.clearPatterns();
	}

	private String getProgressButtonClass() {
		return "plan-progress-button";
	}

	/**
	 * Links a chapter range, such as "3—5", of a book with several chapters. The matches are
	 * counted first so the trailing text goes on the last link only; the links are joined by the
	 * verse list separator and a space.
	 */
	private String buildReferenceLinks(final String text, final StyleContext context, final LinkScanState results,
			final Bible bible, final String title, final String bookName, final String versePrefix,
			final String leadingText, final String trailingText, final String verseList) {
		Matcher matcher = this.getChapterRangePattern().matcher(verseList);

		int matchCount = 0;
		while (matcher.find()) {
			++matchCount;
		}

		matcher.reset();
		String link = "";
		boolean isFirst = true;
		int matchIndex = 0;

		while (matcher.find()) {
			String startVerse = matcher.group(1);
			String endVerse = matcher.group(2);
			boolean rtl = this.containsRtlMark(text);
			String label = endVerse != null ? (rtl ? startVerse + '\u200f' + this.chapterRangeSeparator + endVerse
					: startVerse + this.chapterRangeSeparator + endVerse) : startVerse;
			Reference reference = new Reference(bookName, StringUtils.parseInt(startVerse), "");
			if (endVerse != null) {
				reference.setEndVerse(StringUtils.parseInt(endVerse));
			}
			String href = this.buildCrossRefLink(bible, reference, context);
			results.addResult(reference);
			if (isFirst) {
				String prefixed = versePrefix + label;
				String fullLabel = leadingText + prefixed;
				if (matchIndex == matchCount - 1) {
					fullLabel = fullLabel + trailingText;
				}

				link = this.formatLinkWithTitle(href, fullLabel, title);
				isFirst = false;
			} else {
				if (matchIndex == matchCount - 1) {
					label = label + trailingText;
				}

				link = link + this.audioPath + " " + this.formatLinkWithTitle(href, label, title);
			}
			++matchIndex;
		}

		return link;
	}

	/**
	 * hyphen and verseRangeSeparator always change together.
	 */
	private void setVerseRangeSeparator(final String separator) {
		this.hyphen = separator;
		this.verseRangeSeparator = separator;
		this.clearPatterns();
	}

	/**
	 * Collects a keyword section: the \k keyword names a new paragraph state, the current
	 * segment's text becomes an "m" segment, and copies of the following segments are added up to
	 * the next segment holding \k. A heading at the end is dropped, since it belongs to the next
	 * keyword.
	 */
	private void addKeywordSegment(final List keywords, final String keywordText, final List segments, final int startIndex) {
		if (this.glossPattern == null) {
			this.glossPattern = this.compileLinkPattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
		}

		Matcher matcher = this.glossPattern.matcher(keywordText);
		if (matcher.find()) {
			String keyword = matcher.group(1);
			ParagraphState content = new ParagraphState();
			content.addMarker(keyword.trim());
			keywords.add(content);
			Segment marker = new Segment("m", ((Segment) segments.get(startIndex)).getText());
			content.add(marker);

			int i = startIndex + 1;
			while (i < segments.size()) {
				Segment segment = (Segment) segments.get(i);
				if (segment.getText().contains("\\k")) {
					break;
				}
				Segment copy = new Segment(segment.getTag(), segment.getNumber(), segment.getText());
				content.add(copy);

				++i;
			}

			Segment last = (Segment) content.get(content.size() - 1);
			if (last != null && ParagraphStyle.getTypes(this.getStyleMap().find(last.getTag())).contains(ParagraphStyle.SECTION_HEADING)) {
				content.remove(last);
			}

		}
	}

	/**
	 * EPUB chapter file name: the book's 1-based index padded to two by zeroPad, the book id and
	 * the chapter padded to three, then "#v" plus the verse when there is one.
	 */
	private String buildChapterFileName(final Bible bible, final Reference reference) {
		String prefix = StringUtils.zeroPad(bible.getBookIndex(reference.getBookId()) + 1, 2);
		String filename = prefix + '-' + reference.getBookId() + '-' + StringUtils.zeroPad(reference.getChapterNumber(), 3) + ".xhtml";
		if (reference.hasVerse()) {
			filename = filename + "#v" + reference.getVerse();
		}

		return filename;
	}

	/**
	 * Falls back to the marker itself when it has no alias.
	 */
	private String getBookDisplayName(final String key) {
		String name;
		if ((name = (String) bookNames.get(key)) == null) {
			name = key;
		}

		return name;
	}

	/**
	 * "Gen|Genesis|Ge" becomes "Genesis|Gen|Ge", so the regex alternation tries longer
	 * abbreviations first; the sort is stable, so equal lengths keep their order.
	 */
	private void sortBookAbbreviations() {
		List codes = StringUtils.split(this.bodyClass, '|');
		// Longest abbreviations first, so that the pattern prefers them
		Collections.sort(codes, new Comparator() {
			public int compare(final String first, final String second) {
				return Integer.compare(second.length(), first.length());
			}

			@Override
			public int compare(Object first, Object second) {
				return this.compare((String) first, (String) second);
			}
		});
		StringBuilder builder = new StringBuilder();

		String code;
		// The code is appended in the loop's update step, after the separator the body wrote.
		for (Iterator codesList = codes.iterator(); codesList.hasNext(); builder.append(code)) {
			code = (String) codesList.next();
			if (builder.length() > 0) {
				builder.append("|");
			}
		}

		this.bodyClass = builder.toString();
	}

	/**
	 * The title is the book name and the chapter number, or "i" for an introduction, e.g. "John
	 * 3".
	 */
	private void appendTitle(final Publication publication, final Chapter chapter) {
		String title = publication != null ? publication.getBookName() : "";
		if (chapter != null) {
			title += " " + (chapter.isIntroduction() ? "i" : chapter.getNumberText());
		}

		this.writeLine("<title>" + title + "</title>");
	}

	private String buildFooter(final Bible bible, final Publication publication) {
		if (bible != null) {
			// The collection's footer text; a missing or empty one gives "".
			String footerText = bible.getFooter().getDefaultText();
			if (StringUtils.isNotEmpty(footerText)) {
				// Image names in the footer become resource paths before markdown links are
				// converted.
				footerText = this.linkImageFiles(footerText);
				return this.convertMarkdownLinks(footerText, "footer");
			}
		}
		return "";
	}

	/**
	 * A fresh LevelMap holding the timed verses of the chapter's section, or null when there is no
	 * section.
	 */
	private LevelMap getTextSource(final Publication publication, final Chapter chapter) {
		ParseContext context = publication != null ? publication.getSectionFor(chapter) : null;
		if (context == null) {
			return null;
		}
		LevelMap levels = new LevelMap();
		levels.addAll(context.getVerses());
		return levels;
	}

    /**
     * Video groups, enabled ones only, with a placement on this chapter.
     */
    private RuleList collectMatchingRules(Bible bible, Publication publication, Chapter tab)
    {
        RuleList result = new RuleList();

        // placement data
        if(publication != null && tab != null)
        {
            ArrayList items = getContext().getFilterList();

            for(Object obj : items)
            {
                VideoItem group = (VideoItem)obj;

                if(group.isEnabled())
                {
                    ArrayList rules = group.getItems();

                    for(Object rule : rules)
                    {
                        if(isSameReference(bible, publication, tab, (Placement)rule))
                        {
                            // A group is added once, at its first placement that matches.
                            result.add(group);
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * A text div with no highlight hint.
     */
    private void appendOpenDiv(StringBuilder builder, String cssClass, VerseRequest request) {
        appendTextDiv(builder, cssClass, null, request);
    }

    /**
     * Emits one JavaScript object of notes: each entry's key is divId, a dash and a number, and
     * its value is the rendered note as one escaped string, followed by an initFootnotes call. An
     * empty list writes nothing.
     */
    private void appendFootnoteScript(StringBuilder builder, Bible bible, List notes, String memberName, String divId)
    {
        VerseRequest request = new VerseRequest();

        if(!notes.isEmpty())
        {
            appendLine(builder, "var " + memberName + " = {");

            StyleContext style = createStyleContext();

            int count = 0;

            for (Object obj : notes)
            {
                String content = null;
                int number;

                // Note nodes are rendered through the footnote or the cross reference pattern and
                // numbered in list order.
                if(obj instanceof ContentNode)
                {
                    ContentNode node = (ContentNode)obj;

                    if(node instanceof TextNode)
                    {
                        content = applyFootnoteFont((TextNode)node, style, bible, request);
                    }
                    else
                    {
                        content = expandFootnotes(node, style, bible, getCrossRefPattern(), "xt", request);
                    }

                    content = renderSegment(bible, node, null, content, request);
                    number = count;
                }
                else
                if(obj instanceof Integer)
                {
                    number = (Integer) obj;
                    Publication linkedPub = (bible != null ? findGlossary(bible) : null);
                    Chapter verse = (linkedPub != null ? linkedPub.findPage(number) : null);

                    if(verse != null)
                    {
                        StringBuilder markup = new StringBuilder();

                        renderSection(verse.getParagraphState(), bible, linkedPub, verse, markup, style);
                        content = markup.toString();
                    }
                    else
                    {
                        number = 0;
                    }
                }
                else
                {
                    number = 0;
                }

                if(StringUtils.isNotEmpty(content))
                {
                    // line breaks would end the JavaScript string
                    content = content.replaceAll("\\r?\n", "");

                    // strip the class from an outer <div class="m">
                    if(content.startsWith("<div class=\"m\">"))
                    {
                        content = "<div>" + content.substring("<div class=\"m\">".length());
                    }

                    // Backslashes are doubled before quotes are escaped, so "a\"b" cannot end the
                    // JavaScript string early.
                    String formatted = "    \"" + divId + "-" + number + "\": \"" + content.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";

                    count++;

                    // A comma follows each entry while fewer entries than list items have been
                    // written.
                    if(count < notes.size())
                    {
                        formatted += ",";
                    }

                    appendLine(builder, formatted);
                }
            }

            appendLine(builder, "};");
            appendLine(builder, "");
            appendLine(builder, "initFootnotes(" + memberName + ");");
            appendLine(builder, "");
        }
    }

    /**
     * Footnote pieces: a \f... marker or \xt, optionally closed with *, and the text up to the
     * next \f or \xt marker or the end.
     */
    private Pattern getFootnotePattern()
    {
        if(footnotePattern == null)
        {
            footnotePattern = compileLinkPattern("\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)");
        }

        return footnotePattern;
    }

    // counts characters outside tags, an entity counting as one
    private int countVisibleChars(String text, int start, int end)
    {
        boolean entity = false;
        boolean tag = false;
        int result = 0;

        for(int index = start; index < end; index++)
        {
            char chr = text.charAt(index);

            if(tag)
            {
                if(chr == '>')
                {
                    tag = false;
                }
            }
            else
            if(entity)
            {
                if(chr == ';')
                {
                    entity = false;
                }
            }
            else
            if(chr == '<')
            {
                tag = true;
            }
            else
            if(chr == '&')
            {
                entity = true;
                // The '&' counts one and the rest of the entity up to ';' counts nothing, so
                // "a<b>&amp;c" gives 3. A tag with no closing '>' hides everything after it.
                result += 1;
            }
            else
            {
                result += 1;
            }
        }

        return result;
    }

    /**
     * "1=2" becomes "1-2", so the id is a usable CSS id.
     */
    private String toCssId(String value) {
        return value.replace("=", "-");
    }

    /**
     * Opens the text div that carries a verse or phrase id. The app marks it selectable and
     * highlighted from its hint; EPUB always opens it; HTML opens it, with "T" before the id, only
     * when the id has an audio timing. setCompact records whether a div is open for
     * endPendingParagraph.
     */
    private void appendTextDiv(StringBuilder builder, String cssClass, Annotation hint, VerseRequest request)
    {
        String innerText = "txs";

        switch(outputType)
        {
            case APP:
                if(request.isReversed())
                {
                    innerText += " seltxt";
                }

                if(hint != null)
                {
                    innerText = innerText + " hlp" + hint.getHelpSuffix();
                }

                builder.append("<div id=\"");
                builder.append(cssClass);
                builder.append("\" ");
                builder.append("class=\"");
                builder.append(innerText);
                builder.append("\">");
                request.setCompact(true);
                return;

            case EPUB:
                builder.append("<div id=\"");
                builder.append(cssClass);
                builder.append("\" ");
                builder.append("class=\"");
                builder.append("txs");
                builder.append("\">");
                request.setCompact(true);
                return;

            case HTML:
                if((request.hasReference() ? request.getReference().findWriter(cssClass) : null) != null)
                {
                    String divId = "T" + toCssId(cssClass);

                    builder.append("<div id=\"");
                    builder.append(divId);
                    builder.append("\" ");
                    builder.append("class=\"");
                    builder.append("txs");
                    builder.append("\">");
                    request.setCompact(true);
                    return;
                }

                request.setCompact(false);
                return;

            default:
                return;
        }
    }

    private void appendResourceStyles(StringBuilder sb, StyleList list)
    {
        // Each resource collection gets title and button font rules, with the body font when its
        // title has none, and a content rule written in one line with the theme's colours.
        ColorScheme colors = book.getSettings().getColorScheme();
        String theme = book.getSettings().getThemeName();

        ArrayList list2 = book.getResourceCollections();

        for(Object obj : list2)
        {
            ResourceEntry entry = (ResourceEntry)obj;
            String id = entry.getId();
            String fontFamily;

            StyleList styles = entry.getStyles();
            CssRule style = styles.findRule(".title");

            if(style != null)
            {
                fontFamily = style.getProperty("font-family");
            }
            else
            {
                fontFamily = "";
            }

            // fall back to the body font when the title has none
            if(StringUtils.isEmpty(fontFamily))
            {
                CssRule style2 = list.findRule("body");

                if(style2 != null)
                {
                    fontFamily = style2.getProperty("font-family");
                }
            }

            if(StringUtils.isNotEmpty(fontFamily))
            {
                String rule = "font-family: " + fontFamily;
                appendLine(sb, ".resource-" + id + "-title { " + rule + " }");
                appendLine(sb, ".resource-" + id + "-collapsible-button { " + rule + " }");
            }

            style = styles.findRule(".content");
            if(style != null)
            {
                appendLine(sb, ".resource-" + id + "-content { " + style.toCss(colors, theme, CssFormat.SINGLE_LINE) + " }");
            }
        }
    }

    /**
     * Spaces are removed so only the characters themselves can end a phrase.
     */
    private void loadAudioPhraseEndChars(Bible bible, Publication publication)
    {
        audioPhraseEndChars = StringUtils.nullToEmpty(this.book.getSettingValue(bible, publication, "audio-phrase-end-chars")).replace(" ", "");
    }

    /**
     * Binds the page's audio timings to the request. A single-file publication takes its label and
     * parse level from the chapter's timing entry; otherwise timed text not continuing from before
     * is split by phrase.
     */
    private void updateTextState(ParagraphState state, VerseRequest request)
    {
        LevelMap levels = getTextSource(request.getChapter(), request.getVerse());
        request.setReference(levels);
        request.setComplete(false);

        if(request.hasReference())
        {
            if(Publication.isSingleFileMode(request.getChapter()))
            {
                String label = request.getVerse().getSuffix();

                VerseWriter writer = levels.findWriter(label);

                if(writer != null)
                {
                    request.setSuffix(writer.getName());
                    request.setOrder(levels.hasPhraseLevel() ? ParseLevel.PHRASE_LEVEL : ParseLevel.NONE);
                }
            }
            else
            if(state.isContinuing() == false)
            {
                request.setOrder(ParseLevel.PHRASE_LEVEL);
            }
        }
    }

    /**
     * Right-to-left text uses the left quotes as closing marks and left-to-right text the right
     * ones; in both, ) and ] count as trailing punctuation.
     */
    private void setQuoteChars(Bible bible)
    {
        if(bible != null && bible.isRightToLeft())
        {
            chapterTitle = "\u2018\u201c\u00bb\u203a\"";
            breakingChars = "\u2018\u201c\u00bb\u203a";
            sectionTitle = ")]";
        }
        else
        {
            chapterTitle = "\u2019\u201d\u00bb\u203a\"";
            breakingChars = "\u2019\u201d\u00bb\u203a";
            sectionTitle = ")]";
        }
    }

    /**
     * Browser page CSS: toolbars, content area, buttons, selection highlights, tooltips and the
     * book and chapter selectors, then the menu styles.
     */
    private void appendBaseStyles(StringBuilder sb, Bible bible)
    {
        String actionBuffer2Color = "#FAFAFA";

        String backgroundColor = null;
        String buttonPadding = null;
        String toolbarMargin = null;
        String audioBuffer2Color = "#FAFAFA";

        boolean rtl = (bible != null && bible.isRightToLeft());

        // Annotated pages take the toolbar and background colours from the theme settings and use
        // tighter button padding.
        if(isAnnotated())
        {
            actionBuffer2Color = book.getSettings().getStyleValue("ui.bar.action", "background-color");
            audioBuffer2Color = book.getSettings().getStyleValue("ui.bar.audio", "background-color");
            backgroundColor = book.getSettings().getStyleValue("ui.background", "background-color");

            appendLine(sb, "");
            appendLine(sb, "@media(max-width: 368px) {");
            appendLine(sb, "    .navigation-top span {");
            appendLine(sb, "        font-size: 14px;");
            appendLine(sb, "    }");
            appendLine(sb, "}");
            appendLine(sb, "body {");
            appendLine(sb, "    background-color: " + backgroundColor + ";");
            appendLine(sb, "}");

            buttonPadding = "0px";
            toolbarMargin = "4px";
        }
        else
        {
            buttonPadding = "2px";
            toolbarMargin = "12px";
        }

        appendLine(sb, "");
        appendLine(sb, "body {");
        appendLine(sb, "    margin-left: 0;");
        appendLine(sb, "    margin-right: 0;");
        appendLine(sb, "}");

        appendLine(sb, "#toolbar-top {");
        appendLine(sb, String.format("    background: %s;", actionBuffer2Color));
        appendLine(sb, "    border-bottom: 1px solid #DDD;");
        appendLine(sb, "    -moz-box-shadow: 0 5px 5px -5px #CCC;");
        appendLine(sb, "    -webkit-box-shadow: 0 5px 5px -5px #CCC;");
        appendLine(sb, "    box-shadow: 0 5px 5px -5px #CCC;");
        appendLine(sb, "    top: 0px;");
        appendLine(sb, "    width: 100%;");
        appendLine(sb, "    position: fixed;");
        appendLine(sb, "    z-index: 2000;");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "}");
        appendLine(sb, "#content {");
        appendLine(sb, "    max-width: 800px;");
        appendLine(sb, "    height: auto;");
        appendLine(sb, "    padding-left: 5%;");
        appendLine(sb, "    padding-right: 5%;");

        // The content area leaves 80px under a visible fixed toolbar, 20px otherwise.
        if(isToolbarVisible())
        {
            appendLine(sb, "    margin: 80px auto 150px;");
        }
        else
        {
            appendLine(sb, "    margin: 20px auto 150px;");
        }

        appendLine(sb, "}");
        appendLine(sb, "#toolbar-bottom {");
        appendLine(sb, "    background: " + audioBuffer2Color + ";");
        appendLine(sb, "    border-top: 1px solid #DDD;");
        appendLine(sb, "    -moz-box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    -webkit-box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    box-shadow: 0 -5px 5px -5px #CCC;");
        appendLine(sb, "    bottom: 0px;");
        appendLine(sb, "    width: 100%;");
        appendLine(sb, "    position: fixed;");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "}");

        appendLine(sb, ".audio-player {");
        appendLine(sb, "    padding-top: 20px;");
        appendLine(sb, "    padding-bottom: 12px;");
        appendLine(sb, "}");
        appendLine(sb, ".navigation-top {");
        appendLine(sb, "    text-align: center;");
        appendLine(sb, "    padding-top: 16px;");
        appendLine(sb, "    padding-bottom: 10px;");
        appendLine(sb, "}");

        // buttons
        appendLine(sb, ".button {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: " + buttonPadding + ";");
        appendLine(sb, "    margin-left: " + buttonPadding + ";");
        appendLine(sb, "    margin-right: " + buttonPadding + ";");
        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-family: Arial, Helvetica, sans-serif;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");
        appendLine(sb, ".button:hover {");
        appendLine(sb, "    background: #DDDDDD;");
        appendLine(sb, "}");
        appendLine(sb, ".button a:link, .button a:visited {");
        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "\t   font-weight: bold;");
        appendLine(sb, "}");
        appendLine(sb, ".selectable {");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        appendLine(sb, ".txs.selected:hover {");
        appendLine(sb, "    background-color: #FFFF20;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");
        appendLine(sb, ".txs.selected {");
        appendLine(sb, "    background-color: #FFFF99;");
        appendLine(sb, "}");
        appendLine(sb, ".txs:hover {");
        appendLine(sb, "    background-color: #EEEEEE;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        appendLine(sb, ".tooltipster-theme {");
        appendLine(sb, "    border-radius: 5px;");
        appendLine(sb, "    background: #fff;");
        appendLine(sb, "    box-shadow: 0px 0px 14px rgba(0,0,0,0.3);");
        appendLine(sb, "    color: #2c2c2c;");
        appendLine(sb, "}");
        appendLine(sb, ".tooltipster-theme .tooltipster-content {");
        appendLine(sb, "    font-family: font1, 'Arial', sans-serif;");
        appendLine(sb, "    font-size: 15px;");
        appendLine(sb, "    line-height: 16px;");
        appendLine(sb, "    padding: 8px 10px;");
        appendLine(sb, "}");

        appendLine(sb, "#book-selector {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: 2px;");

        // Right-to-left pages swap the selector margins, so the wide margin stays toward the outer
        // edge.
        if(rtl)
        {
            appendLine(sb, "    margin-left: 2px;");
            appendLine(sb, "    margin-right: " + toolbarMargin + ";");
        }
        else
        {
            appendLine(sb, "    margin-left: " + toolbarMargin + ";");
            appendLine(sb, "    margin-right: 2px;");
        }

        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;\t");
        appendLine(sb, "}");
        appendLine(sb, "#book-selector a {");
        appendLine(sb, "    text-decoration:none;");
        appendLine(sb, "    color: inherit;");
        appendLine(sb, "}");
        appendLine(sb, "#book-selector:hover {");
        appendLine(sb, "    background-color: #DDDDDD;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");
        appendLine(sb, "#chapter-selector {");
        appendLine(sb, "    -webkit-border-radius: 4px;");
        appendLine(sb, "    -moz-border-radius: 4px;");
        appendLine(sb, "    border-radius: 4px;");
        appendLine(sb, "    border: solid 1px #CCCCCC;");
        appendLine(sb, "    background: #F0F0F0;");
        appendLine(sb, "    padding: 2px;");

        if(rtl)
        {
            appendLine(sb, "    margin-left: " + toolbarMargin + ";");
            appendLine(sb, "    margin-right: 2px;");
        }
        else
        {
            appendLine(sb, "    margin-left: 2px;");
            appendLine(sb, "    margin-right: " + toolbarMargin + ";");
        }

        appendLine(sb, "    text-decoration: none;");
        appendLine(sb, "    color: #808080;");
        appendLine(sb, "    font-weight: bold;");
        appendLine(sb, "    cursor: pointer;\t");
        appendLine(sb, "}");
        appendLine(sb, "#chapter-selector a {");
        appendLine(sb, "    text-decoration:none;");
        appendLine(sb, "    color: inherit;");
        appendLine(sb, "}");
        appendLine(sb, "#chapter-selector:hover {");
        appendLine(sb, "    background-color: #DDDDDD;");
        appendLine(sb, "    cursor: pointer;");
        appendLine(sb, "}");

        appendMenuCss(sb);
    }

    /**
     * Links glossary words, then runs formatText with the given collection as currentBook2.
     */
    private String renderSegment(Bible bible, ContentNode node, StyleContext style, String text, VerseRequest request)
    {
        StringBuilder sb = new StringBuilder();
        sb.setLength(0);

        text = linkGlossaryTerms(bible, text, style);
        currentBook2 = bible;

        String text2 = formatText(text, style, request);

        sb.append(text2);
        return sb.toString();
    }

    /**
     * Writes everything placed at one position: resource subsections (after a verse only), videos,
     * illustrations and the plan progress block. True when any of them wrote markup.
     */
    private boolean renderAnyContent(Placement.Position paragraph, StringBuilder html, StyleContext style, VerseRequest request)
    {
        // every kind is rendered, whatever the others wrote
        boolean afterElements = appendAfterElements(paragraph, html, style, request);
        boolean blocks = appendBlocksOfType(paragraph, html, style, request);
        boolean items = appendMatchingItems(paragraph, html, style, request);
        boolean progress = appendPlanProgress(paragraph, html, style, request);

        return afterElements || blocks || items || progress;
    }

    /**
     * A blank line closes the open paragraph and block and writes an empty div of the marker's
     * class holding one no-break space.
     */
    private void appendClosingBlock(StringBuilder html, VerseRequest request, String cssClass)
    {
        endPendingParagraph(html, request);
        endOpenBlock(html, request);
        html.append(buildDivContent(cssClass, nonBreakingSpace));
        request.setSorted(false);
    }

    /**
     * In verse-by-verse layout, finds this book and chapter in every further selected collection
     * except the one being written; a single selected collection leaves footerEntries null.
     */
    private void buildVerseChapters(Publication publication, Chapter tab)
    {
        footerEntries = null;

        if(publication != null && book.getLayoutMode() == DataSource.VERSE_BY_VERSE)
        {
            List items = book.getSelectedBooks();

            if(items.size() > 1)
            {
                // Collection 0 is the main text, so slot i-1 belongs to collection i.
                BookPosition[] footers = new BookPosition[items.size() - 1];
                int chapterNumber = (tab != null ? tab.getNumber() : 0);
                Bible bible = null;
                Publication pub2 = null;
                Chapter tab2 = null;

                for(int i = 1; i < items.size(); i++)
                {
                    bible = (Bible)items.get(i);
                    pub2 = bible.findPublication(publication.getBookId());
                    footers[i - 1] = null;

                    if(pub2 != null && bible != currentBook2)
                    {
                        tab2 = pub2.findPage(chapterNumber);

                        if(tab2 != null)
                        {
                            footers[i - 1] = new BookPosition(bible, pub2, tab2);
                        }
                    }
                }

                footerEntries = footers;
            }
        }
    }

    /**
     * Styles for each parallel text: its font (or the default font), a size relative to the main
     * text (text sizes 20 and 30 give 150%) and its direction.
     */
    private void appendVerseByVerseStyles(StringBuilder sb, Bible bible, Publication publication, ColorScheme scheme, String theme, CssFormat fmt)
    {
        if(book.getLayoutMode() == DataSource.VERSE_BY_VERSE)
        {
            List list = book.getSelectedBooks();

            for(int i = 1; i < list.size(); i++)
            {
                Bible bible2 = (Bible)list.get(i);
                String key = "div.verse-by-verse-" + i;
                CssStyle style = this.document.getStyleList().getOrCreate(key);
                String fontFamily = bible2.getFontFamily(bible2.findPublication(publication != null ? publication.getBookId() : null));

                if(StringUtils.isEmpty(fontFamily) && this.document.getFontFaces().hasDefault())
                {
                    fontFamily = this.document.getFontFaces().getDefault().getFamily();
                }

                if(StringUtils.isNotEmpty(fontFamily))
                {
                    style.setProperty("font-family", fontFamily);
                }

                int value1 = Math.max(1, bible.getStyleInfo().getTextSize());
                style.setProperty("font-size", (int)(bible2.getStyleInfo().getTextSize() * 100.0 / value1) + "%");
                style.setProperty("direction", bible2.isRightToLeft() ? "rtl" : "ltr");

                String css = style.toCss(scheme, theme, fmt, new StringBuilder());
                appendLine(sb, css);
            }
        }
    }

    /**
     * A path is first tried with the book's reference prefix in the anchor list, then resolved as
     * an image path.
     */
    private String resolveResource(String path, Bible bible, Publication publication)
    {
        if(bible != null && publication != null && anchors != null)
        {
            String prefix = ScriptureReader.referencePrefix(bible, publication);
            String lookupPath = anchors.contains(prefix + path) ? (prefix + path) : null;

            if(lookupPath != null)
            {
                path = lookupPath;
            }
        }

        return resolveImagePath(path);
    }

    /**
     * A link to a CSS file the book ships is replaced: with hasScripts set, by a style element
     * holding the file's included text; otherwise by a link into css/. Other links stay.
     */
    private String inlineStylesheets(String html, Publication publication)
    {
        Pattern pattern = compileLinkPattern("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?");
        Matcher matcher = pattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());

        while(matcher.find())
        {
            String path = matcher.group(1);
            String ext = StringUtils.getExtension(path);

            StringBuilder replacement = new StringBuilder();
            String replacement2 = null;

            if(ext.equalsIgnoreCase("css"))
            {
                String filename = StringUtils.getFileName(path);

                TextEntry file = findMarkerFile(publication, filename);

                if(file != null && acceptsAll(filename))
                {
                    if(hasScripts)
                    {
                        replacement.append("<style>");
                        replacement.append(HtmlRenderer.NEWLINE);
                        if(file.isIncluded())
                        {
                            replacement.append(file.getText());
                        }
                        replacement.append("</style>");
                        replacement.append(HtmlRenderer.NEWLINE);
                    }
                    else
                    {
                        replacement.append("<link rel=\"stylesheet\" ");
                        replacement.append("href=\"");
                        replacement.append("css/");
                        replacement.append(filename);
                        replacement.append("\" type=\"text/css\" />");
                    }

                    replacement2 = replacement.toString();
                }
            }

            if(replacement2 == null)
            {
                replacement2 = matcher.group(0);
            }

            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement2));
        }

        matcher.appendTail(result);
        return result.toString();
    }

	/**
	 * Closes the current block and, unless the marker is zblocke, opens a div of class "block"
	 * plus the marker's number.
	 */
	private void closeBlock(StringBuilder buffer, VerseRequest request, String style) {
		this.endPendingParagraph(buffer, request);
		this.endOpenBlock(buffer, request);
		if (request.isPartial()) {
			request.setPartial(false);
			this.appendCloseDiv(buffer);
		}
		if (!style.equals("zblocke")) {
			int index = StringUtils.toInt(style);
			if (index == 0) {
				// Block 0 is written as block 1
				index = 1;
			}
			this.openClassDiv(buffer, "block" + index);
			request.setPartial(true);
		}
	}

	/**
	 * True when the verse has text, or a non-heading segment before the next verse has text; e.g.
	 * a verse with no words followed by a "p" segment with words counts as having text.
	 */
	private boolean hasTextAhead(ParagraphState state, String nextKey, int index) {
		boolean hasText = StringUtils.hasText(nextKey);
		if (!hasText) {
			while (!hasText && (++index < state.size())) {
				Segment segment = (Segment) state.get(index);
				if (segment.getTag().equals("v")) {
					break;
				}
				StyleRegistry styles = this.getStyleMap();
				if (!ParagraphStyle.getTypes(styles.find(segment.getTag())).contains(ParagraphStyle.SECTION_HEADING)) {
					hasText = StringUtils.hasText(segment.getText());
				}
			}
		}
		return hasText;
	}

	/**
	 * Video containers keep a 16:9 box through padding and stretch embedded players over it; wide
	 * screens cap video blocks at 480px.
	 */
	private void appendVideoStyles(StringBuilder buffer) {
		appendLine(buffer, "");
		appendLine(buffer, ".video-container { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }");
		appendLine(buffer, ".video-16-9 { padding-bottom:56.25%; }");
		appendLine(buffer, ".video-youtube { padding-top:0px; }");
		appendLine(buffer, ".video-vimeo { padding-top:0px; }");
		appendLine(buffer, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
		appendLine(buffer, ".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }");
		appendLine(buffer, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
		appendLine(buffer, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");
		appendLine(buffer, "");
		appendLine(buffer, "@media (min-width: 500px) {");
		appendLine(buffer, "    div.video-block {");
		appendLine(buffer, "        max-width: 480px;");
		appendLine(buffer, "        margin-left: auto;");
		appendLine(buffer, "        margin-right: auto;");
		appendLine(buffer, "    }");
		appendLine(buffer, "}");
	}

	/**
	 * A ruby with the lyric as base and the chord as annotation, so the chord sits above the word.
	 */
	private String rubyChord(String chord, String ruby) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<ruby class=\"chord\">");
		buffer.append(chord);
		buffer.append("<rt>");
		buffer.append(ruby);
		buffer.append("</rt></ruby>");
		return buffer.toString();
	}

	/**
	 * Writes the illustrations placed at this position on this chapter, as images with their
	 * captions, when images are shown; true when any was written.
	 */
	private boolean appendMatchingItems(Placement.Position item, StringBuilder buffer, StyleContext context, VerseRequest request) {
		boolean appended = false; // by default
		if (request.hasBackgrounds()) {
			Publication publication = request.getChapter();
			if (this.shouldShowImages(publication)) {
				VerseRange filter = new VerseRange(request.getTitle());
				List items = request.getBackgrounds();
				Iterator itemIt = items.iterator();
				while (itemIt.hasNext()) {
					Artwork artwork = (Artwork) itemIt.next();
					List placements = artwork.getPlacements();
					Iterator placementIt = placements.iterator();
					while (placementIt.hasNext()) {
						Placement placement = (Placement) placementIt.next();
						if (placement.getPosition() == item) {
							Reference reference = new Reference(placement.getReference());
							if (this.isSameReference(request.getBook(), request.getChapter(), request.getVerse(), placement)) {
								if (this.isInsertionAllowed(item, filter, reference)) {
									this.endOpenBlock(buffer, request);
									String value;
									if (placement.hasCaption()) {
										value = placement.getCaption();
									} else {
										value = "";
									}
									buffer.append(this.renderImage(context, "", artwork.getFileName(), value, "", request));
									appended = true;
								}
							}
						}
					}
				}
			}
		}
		return appended;
	}

	/**
	 * A "cl" chapter label is written as the chapter heading, and the layout switches to top of
	 * page so no drop cap follows.
	 */
	private void appendClosingSection(StringBuilder buffer, StyleContext context, VerseRequest request) {
		Bible book = request.getBook();
		Publication publication = request.getChapter();
		String caption = this.expandInlineMacros(book, publication, request.getBookName(), context, request);
		this.appendCaller(buffer, publication, caption, "cl", request);
		request.setLayout(Layout.TOP_OF_PAGE);
		request.setWrap(false);
		request.clearBookName();
	}

	/**
	 * In the app the span is aria-hidden, so assistive technology skips it.
	 */
	private String wrapInSpan(String className, String text) {
		final String MARKER2 = "aria-hidden=\"true\"";
		StringBuilder buffer = this.clearScratch();
		buffer.append("<span class=\"");
		buffer.append(className);
		buffer.append("\"");
		if (this.isApp()) {
			buffer.append(" ");
			buffer.append(MARKER2);
		}
		buffer.append(">");
		buffer.append(text);
		buffer.append("</span>");
		return buffer.toString();
	}

	/**
	 * Appends one JavaScript range object, with a comma before all but the first.
	 */
	private void appendRange(StringBuilder buffer, int start, int end) {
		if (buffer.length() > 0) {
			buffer.append(",");
		}
		buffer.append(" { start: ");
		buffer.append(start);
		buffer.append(", end: ");
		buffer.append(end);
		buffer.append(" }");
	}

	/**
	 * Offsets of each word outside tags, as inclusive pairs: "ab cd" gives (0,1) and (3,4); a tag
	 * ends a word, so "ab<i>cd</i>" gives (0,1) and (5,6).
	 */
	private List findWordRanges(String text) {
		List list = new ArrayList();
		StringBuilder word = new StringBuilder();
		int start = -1; // not set
		boolean inTag = false;
		int chIx, count = text.length();
		for (chIx = 0; chIx < count; ++chIx) {
			char ch = text.charAt(chIx);
			if (inTag) {
				if (ch == '>') {
					inTag = false;
				}
			} else if (ch == '<') {
				if (start >= 0) {
					IndexPair pair = new IndexPair(start, (chIx - 1));
					list.add(pair);
					word.setLength(0);
					start = -1; // reset
				}
				inTag = true;
			} else if (this.isWordChar(ch)) {
				if (start < 0) {
					word.setLength(0);
					start = chIx;
				} 
				word.append(ch);
			} else if (start >= 0) {
				IndexPair pair = new IndexPair(start, (chIx - 1));
				list.add(pair);
				word.setLength(0);
				start = -1; // reset
			}
		}
		if (start >= 0) {
			IndexPair pair = new IndexPair(start, (text.length() - 1));
			list.add(pair);
		}
		return list;
	}

	/**
	 * A script tag pointing to a .js file the book ships is replaced by an inline script with its
	 * text; other tags stay.
	 */
	private String inlineScripts(String text, Publication publication) {
		String pattern = "<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>";
		Matcher matcher = compileLinkPattern(pattern).matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		while (matcher.find()) {
			String filePath = matcher.group(1);
			String extension = StringUtils.getExtension(filePath);
			StringBuilder tag = new StringBuilder();
			String content;
			if (extension.equalsIgnoreCase("js")) {
				String fileName = StringUtils.getFileName(filePath);
				TextEntry file = findMarkerFile(publication, fileName);
				if (file != null) {
					tag.append("<script>");
					tag.append(HtmlRenderer.NEWLINE);
					if (StringUtils.isNotEmpty(file.getText())) {
						tag.append(file.getText());
					}
					tag.append("</script>");
					tag.append(HtmlRenderer.NEWLINE);
					content = tag.toString();
				} else {
					content = matcher.group(0);
				}
			} else {
				content = matcher.group(0);
			}
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(content));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * A "c" marker sets the chapter label, taken from the collection's label for integer numbers.
	 * A cover title writes the label at once; top-of-page layout writes it at once; otherwise it
	 * waits in the request for the drop cap and is emptied when chapter numbers are hidden.
	 */
	private void appendLyricLine(Bible book, Publication publication, Chapter chapter, StringBuilder buffer, VerseRequest request, Segment segment) {
		String caption = chapter.getNumberText();
		if (StringUtils.isInteger(caption)) {
			caption = book.getLabel(publication, segment.getNumber());
		}
		if (publication.hasCoverTitle()) {
			caption = publication.getCoverTitle() + " " + caption;
			this.appendCaller(buffer, publication, caption, "cl", request);
			caption = "";
		} else {
			switch (request.getLayout()) {
				case TOP_OF_PAGE: {
					this.appendCaller(buffer, publication, caption, "c", request);
					caption = "";
					break;
				}
				default: {
					if (!this.shouldShowChapterNumber(publication)) {
						caption = "";
					}
					break;
				}
			}
		}
		request.setQuery(caption);
		request.setWrap(false);
	}

	/**
	 * Writes the audio player. A webm or 3gp file gets three sources with the same base name (the
	 * file itself, .caf and .mp3), so the browser can pick one; spaces become %20.
	 */
	private void appendAudioPlayer(StringBuilder buffer, String filePath) {
		String NL = HtmlRenderer.NEWLINE;
		buffer.append("<div class=\"audio-player\">");
		buffer.append(NL);
		buffer.append("  <audio id=\"audio\" controls>");
		buffer.append(NL);
		String extension = StringUtils.getExtension(filePath);
		if (extension.equalsIgnoreCase("webm") || extension.equalsIgnoreCase("3gp")) {
			String fileName = StringUtils.removeExtension(filePath);
			fileName = fileName.replace(" ", "%20");
			buffer.append("    <source id=\"audio1\" src=\"");
			buffer.append(fileName);
			buffer.append(".");
			buffer.append(extension);
			buffer.append("\" type=\"audio/");
			buffer.append(extension);
			buffer.append("\" />");
			buffer.append(NL);
			buffer.append("    <source id=\"audio2\" src=\"");
			buffer.append(fileName);
			buffer.append(".caf");
			buffer.append("\" type=\"audio/x-caf\" />");
			buffer.append(NL);
			buffer.append("    <source id=\"audio3\" src=\"");
			buffer.append(fileName);
			buffer.append(".mp3");
			buffer.append("\" type=\"audio/mp3\" />");
			buffer.append(NL);
		} else {
			filePath = filePath.replace(" ", "%20");
			buffer.append("    <source id=\"audio1\" src=\"");
			buffer.append(filePath);
			buffer.append("\" />");
			buffer.append(NL);
		}
		buffer.append("  </audio>");
		buffer.append(NL);
		buffer.append("</div>");
		buffer.append(NL);
	}

	/**
	 * Adds or removes one quote so the counts agree. "“Hello" loses its leading quote, and "He
	 * said “hi" gets a closing ” added.
	 */
	private String balanceQuotes(String text, char openQuote, char closeQuote) {
		int opens = text.length() - text.replace(String.valueOf(openQuote), "").length();
		int closes = text.length() - text.replace(String.valueOf(closeQuote), "").length();
		boolean starts = text.startsWith(String.valueOf(openQuote));
		boolean ends = text.endsWith(String.valueOf(closeQuote));
		if (opens > closes) {
			if (starts && !ends) {
				text = text.substring(1);
			} else {
				text = text + closeQuote;
			}
		} else if (opens < closes) {
			if (!starts && ends) {
				text = text.substring(0, text.length() - 1);
			} else {
				text = openQuote + text;
			}
		}
		return text;
	}

	/**
	 * Browser pages get the top toolbar and an opening content div after the body tag, and the
	 * closing div before </body>.
	 */
	private String wrapBodyContent(String html, Publication publication, Chapter chapter) {
		Matcher matcher = compileLinkPattern("<body.*?>").matcher(html);
		StringBuffer buffer = new StringBuffer(html.length());
		while (matcher.find()) {
			StringBuilder tag = new StringBuilder();
			tag.append(matcher.group(0));
			tag.append(HtmlRenderer.NEWLINE);

			this.appendTopToolbar(tag, publication, chapter);
			tag.append("<div id=\"content\">");
			tag.append(HtmlRenderer.NEWLINE);

			matcher.appendReplacement(buffer, Matcher.quoteReplacement(tag.toString()));
		}
		matcher.appendTail(buffer);

		html = buffer.toString();
		html = html.replace("</body>", "</div>\n</body>"); // close the content div
		return html;
	}

	/**
	 * Each major title becomes a div and span of its alias class, followed by two empty "b" divs
	 * as spacing.
	 */
	private void appendSectionLines(Bible book, Publication publication, StringBuilder buffer, StyleContext context, VerseRequest request) {
		List titles = publication.getMajorTitles();
		int titIx, titCount = titles.size();
		for (titIx = 0; titIx < titCount; ++titIx) {
			TextItem segment = (TextItem) titles.get(titIx);
			String tag = this.getBookDisplayName(segment.getTag());
			String text = segment.getText();
			text = this.expandInlineMacros(book, publication, text, context, request);
			text = this.buildSpan(tag, text);
			text = this.buildDivContent(tag, text);
			buffer.append(text);
		}
		buffer.append(this.buildDivContent("b", ""));
		buffer.append(this.buildDivContent("b", ""));
	}

	/**
	 * Balances curly double, single angle and double angle quotes; right-to-left text uses the
	 * pairs in reverse.
	 */
	private String applySmartQuotes(String text, Bible book, Publication publication) {
		if (StringUtils.hasText(text)) {
			if (book.isRightToLeft(publication)) {
				text = this.balanceQuotes(text, '”', '“');
				text = this.balanceQuotes(text, '›', '‹');
				text = this.balanceQuotes(text, '»', '«');
			} else {
				text = this.balanceQuotes(text, '“', '”');
				text = this.balanceQuotes(text, '‹', '›');
				text = this.balanceQuotes(text, '«', '»');
			}
		}
		return text;
	}

	/**
	 * Renders the reading-plan progress block on the page of the plan's current reading: at the
	 * bottom of the chapter, or after the reading's last verse. It is written once per page.
	 */
	private boolean appendPlanProgress(Placement.Position rule, StringBuilder buffer, StyleContext context, VerseRequest request) {
		boolean inserted = false;
		if ((rule == Placement.Position.AFTER) || (rule == Placement.Position.BOTTOM)) {
			PlanProgress progress = this.book.getPlanProgress();
			// strictMatch is set once the block is written, so the block appears only once per
			// page.
			if (progress != null && !progress.isClosed() && !request.isStrictMatch()) {
				PlanItem item = progress.getCurrentItem();
				if (item != null && item.hasReference() && request.getChapter() != null && request.getVerse() != null) {
					Reference reference = item.getReference();
					if (reference.getBookId().equalsIgnoreCase(request.getChapter().getBookId()) && (reference.getChapterNumber() == request.getVerse().getNumber())) {
						// The bottom of the chapter always shows the block; a reading that ends
						// before the chapter does shows it after its last verse.
						boolean render = (rule == Placement.Position.BOTTOM)
								|| (reference.hasEndVerse() && (StringUtils.parseInt(request.getTitle()) == reference.getEndVerse()));
						if (render) { // render progress
							this.endOpenBlock(buffer, request);

							// Start the block
							String className = "plan-progress-block";
							String style = "plan-progress";
							buffer.append(this.openDivWithId(className, style));

							// Render the close button
							className = "plan-close-icon " + this.getIconClass();
							buffer.append(this.openDiv(className));
							String src = this.getCloseIconSource();
							StringBuilder tag = new StringBuilder();
							tag.append("<img src=\"");
							tag.append(src);
							tag.append("\" />");
							buffer.append("<a href=\"PLAN-close\">");
							buffer.append(tag.toString());
							buffer.append("</a>");
							buffer.append(this.closeDivTag());

							// Rendering the progress details
							ScriptureReader mgr = this.book;
							src = mgr.formatReference(mgr.getSelectedBook(), reference);
							String ID;
							String text;
							PlanItem next = progress.getPlan().getNextItem(item);
							// With no next item the plan is complete, and the block congratulates
							// and offers the plan list; otherwise it shows the finished and next
							// readings and a next-reading button.
							if (next == null) {
								ID = "Plans_Progress_Congratulations";
								text = HtmlRenderer.translate(ID);
								className = "plan-progress-title";
								buffer.append(this.buildSpan(className, text));
								ID = "Plans_Progress_Plan_Completed";
								text = HtmlRenderer.translate(ID);
								className = "plan-progress-info";
								buffer.append(this.buildSpan(className, text));
								text = progress.getPlan().getTitle().getDefaultText();
								className = "plan-progress-info";
								buffer.append(this.buildSpan(className, text));
								ID = "Plans_Button_View_Plans";
								text = HtmlRenderer.translate(ID);
								className = this.getProgressButtonClass();
								String href = "PLAN-view";
								buffer.append(this.buildDivBlock(className, href, text));
							} else {
								ID = "Plans_Progress_Item_Completed";
								text = HtmlRenderer.translate(ID);
								className = "plan-progress-info";
								buffer.append(this.buildSpan(className, text));
								className = "plan-progress-reference";
								buffer.append(this.buildSpan(className, src));
								if (next.hasReference()) {
									src = mgr.formatReference(mgr.getSelectedBook(), next.getReference());
									buffer.append("<hr/>");
									ID = "Plans_Progress_Next_Reading";
									text = HtmlRenderer.translate(ID);
									className = "plan-progress-info";
									buffer.append(this.buildSpan(className, text));
									className = "plan-progress-reference";
									buffer.append(this.buildSpan(className, src));
								}
								ID = "Plans_Button_Next_Reading";
								text = HtmlRenderer.translate(ID);
								className = this.getProgressButtonClass();
								String href = "PLAN-next";
								buffer.append(this.buildDivBlock(className, href, text));
							}
							buffer.append(this.closeDivTag());
							request.setStrictMatch(true);
							inserted = true;
						}
					}
				}
			}
		}
		return inserted;
	}


	/**
	 * Splits a line of timed text into phrase divs, each keyed for the audio highlighting. It
	 * splits at phrase-end characters, or after a set number of words when the timing entry
	 * allows. Tags are copied without being split; punctuation, closing spans and footnote spans
	 * stay with the part before a split; an open span is closed and reopened across the new div.
	 */
	private String formatLyricLine(String text, String baseKey, Annotation hint, VerseRequest request) {
		int count = text.length();
		StringBuilder buffer = new StringBuilder(count);
		LevelMap levels = request.getReference();
		String suffix = request.getSuffix();
		// The line's timing entry is found from its key, the previous label and the request's
		// limit; the index found becomes the new limit.
		int level = levels.resolveIndex(baseKey, request.getPreviousLabel(), request.getLimit());
		request.setLimit(level);
		VerseWriter writer = levels.getWriter(level);
		String openSpan = ""; // span tag currently open
		boolean inTag = false;
		int splitWords = 0;
		boolean inWord = false;
		for (int offset = 0; offset < count; ++offset) {
			char ch = text.charAt(offset);
			buffer.append(ch);

			// Is this the segment we're looking for?
			boolean segment = (writer != null) && writer.getKey().equals(baseKey);

			if ((ch == '<') && !inTag) {
				// Skip past any HTML content
				if (offset < (count - 1)) {
					char next = text.charAt((offset + 1));
					if (Character.isLetter(next) || (next == '/')) {
						String tag = tagAt(text, offset);
						inTag = this.matchesPattern(tag);
						if (inTag) {
							if (tag.startsWith("<span")) {
								openSpan = tag;
							} else if (tag.startsWith("</span>")) {
								openSpan = "";
							}
						}
					}
				}
			} else if ((ch == '>') && inTag) {
				inTag = false;
			} else if (!inTag && (offset == 0)) {
				// A line starting with an apostrophe or punctuation starts a word at once.
				if (isQuoteAt(text, 0, this.apostrophes, this.punctuation)) {
					++splitWords;
					inWord = true;
				}
			} else if (!inTag && (offset > 0) && (offset < (count - 4)) && segment) {
				// Split the line at this spot?
				boolean splitAtGap = writer.isWrapping() && this.isSeparatorChar(ch, suffix);
				if (splitAtGap) {
					// Verify the surrounding characters
					if ((this.punctuation.indexOf(ch) >= 0) && Character.isDigit(text.charAt((offset - 1)))) {
						char next = text.charAt((offset + 1));
						char next2 = text.charAt((offset + 2));
						if (Character.isDigit(next) || ((next == ' ') && Character.isDigit(next2))) {
							splitAtGap = false;
						}
					}
					// "?" or "!" directly followed by a letter is not a phrase end.
					if (((ch == '!') || (ch == '?')) && Character.isLetter(text.charAt((offset + 1)))) {
						splitAtGap = false;
					}
					if (ch == ';') {
						int ampOffset = buffer.lastIndexOf("&");
						if (ampOffset >= 0) {
							int length = buffer.length();
							// The buffer already holds the ';', so "&nbsp;" (6 characters) passes
							// the length check. A ';' that ends one of these entities is not a
							// split point.
							if ((length - ampOffset) < 8) {
								String tail = buffer.subSequence(ampOffset, length).toString();
								if (tail.equals("&nbsp;") || tail.equals("&lt;") || tail.equals("&gt;")) {
									splitAtGap = false;
								}
							}
						}
					}
				}
				if (splitAtGap) {
					splitWords = 0;
				}

				// Split at the next spot after so many words
				boolean splitAtWords = false; // by default
				if (!splitAtGap && writer.isSplitAllowed()) {
					boolean wordEnded = false;
					if (isQuoteAt(text, (offset + 1), this.apostrophes, this.punctuation)) {
						if (!inWord) {
							++splitWords;
							inWord = true;
						}
					} else if (inWord) {
						wordEnded = true;
						inWord = false;
					}
					// A word split happens at the end of the word that brings the count to one
					// less than the entry's word count.
					splitAtWords = wordEnded && (splitWords == (writer.getCount() - 1));
				}

				if (splitAtGap || splitAtWords) {
					if ((ch == ' ') && splitAtGap) {
						// Strip the trailing space of this part
						buffer.setLength(buffer.length() - 1);
						--offset;
					} else if (ch == '\u0591') {
						// Copy the letters that follow
						while (offset < (count - 1)) {
							if (!Character.isAlphabetic(text.charAt((offset + 1)))) {
								break;
							}
							buffer.append(text.charAt((offset + 1)));
							++offset;
						}
					}

					int last = count - 1;
					if (offset < last) {
						// Two-character look-ahead
						char next = (offset < last) ? text.charAt((offset + 1)) : '\0';
						int beforeLast = count - 2;
						char next2 = (offset < beforeLast) ? text.charAt((offset + 2)) : '\0';

						// Keep punctuation and closing span tags with this part
						while (this.isLeadingPunctuation(next) ||
								this.isTrailingPunctuation(next) ||
								((next != ' ') && this.isSeparatorChar(next, suffix)) ||
								(next == '>') ||
								((next == ' ') && (this.isBreakingChar(next2) || this.isTrailingPunctuation(next2) || (next2 == '>'))) ||
								((next == '<') && (next2 == '/') && tagAt(text, (offset + 1)).equals("</span>")) ||
								((next == ' ') && (next2 == '<') && tagAt(text, (offset + 2)).equals("</span>"))) {
							// The tag "</span>" is 7 characters and offset+1 is its '<', so adding
							// 7 lands on its '>'; the later branch adds 8 to skip a space as well.
							if (next == '<') {
								buffer.append("</span>");
								offset += 7;
								openSpan = "";
							} else if ((next != ' ') || (next2 != '<')) {
								if (next == ' ') {
									buffer.append(next);
									buffer.append(next2);
									offset += 2;
								} else {
									buffer.append(next);
									++offset;
								}
							} else {
								buffer.append("</span>");
								offset += 8;
								openSpan = "";
							}

							// Are we out of data?
							if (offset >= last) {
								break;
							}

							next = (offset < last) ? text.charAt((offset + 1)) : '\0';
							next2 = (offset < beforeLast) ? text.charAt((offset + 2)) : '\0';
						}
					}

					// Copy any trailing footnote or punctuation span tags
					for (String tail = text.substring(offset + 1); tail.startsWith("<span class=\"footnote") || tail.startsWith("<span class=\"punct"); tail = text.substring(offset + 1)) {
						int tailEnd = tail.indexOf("</span>");
						if (tailEnd <= 0) {
							break;
						}
						tailEnd += 7; // include the closing tag
						String str = tail.substring(0, tailEnd);
						buffer.append(str);
						offset += str.length();
					}

					// Keep a short remainder on this line
					if ((count - offset) < 4) {
						++offset;
						buffer.append(text.substring(offset));
						offset = last;
					}

					// Collect any trailing spaces before moving on
					StringBuilder spaces = new StringBuilder();
					while (offset < last) {
						if (text.charAt((offset + 1)) != ' ') {
							break;
						}
						spaces.append(' ');
						++offset;
					}

					// When text remains, the current div closes and the next one opens with the
					// next key: the next label for a gap split, the entry's next key for a word
					// split.
					if (offset < last) {
						// Start a new segment
						if (StringUtils.hasText(openSpan)) {
							buffer.append("</span>");
						}
						buffer.append("</div>");
						buffer.append(spaces);
						String key;
						if (splitAtGap) {
							String nextLabel = request.takeNextLabel();
							key = VerseWriter.keyFor(baseKey, nextLabel);
							level = levels.resolveIndex(baseKey, nextLabel, level);
						} else {
							key = writer.getNextKey();
							++level;
						}
						this.appendTextDiv(buffer, key, hint, request);
						if (StringUtils.hasText(openSpan)) {
							buffer.append(openSpan);
						}
						writer = levels.getWriter(level);
						inWord = false;
					} else {
						buffer.append(spaces);
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * The bottom toolbar appears only when the chapter has an audio source.
	 */
	private void appendBottomToolbar(StringBuilder buffer, Publication publication, Chapter chapter) {
		{
			String filePath = this.audioSourceUrl(publication, chapter);
			if (StringUtils.hasText(filePath)) {
				buffer.append(HtmlRenderer.NEWLINE);
				buffer.append("<div id=\"toolbar-bottom\">");
				buffer.append(HtmlRenderer.NEWLINE);
				this.appendAudioPlayer(buffer, filePath);
				buffer.append("</div>");
				buffer.append(HtmlRenderer.NEWLINE);
				buffer.append(HtmlRenderer.NEWLINE);
			}
		}
	}

	/**
	 * Drops the per-section state and the context's registrations.
	 */
	private void reset(StyleContext context) {
		this.resetState();
		if (context != null) {
			context.clear();
		}
	}

  /**
   * After a verse, writes the resource subsections of the chapter whose entry matches this verse;
   * true when any did.
   */
  private boolean appendAfterElements(Placement.Position placement, StringBuilder builder, StyleContext styleContext, VerseRequest request)
    {
    boolean result = false;

    if (placement == Placement.Position.AFTER)
      {
      Chapter chapter = request.getVerse();
      if ((chapter != null) && chapter.hasSubsections())
        {
        int verse = StringUtils.parseInt(request.getTitle());
        for (ResourceList subsection : (List<ResourceList>) chapter.getSubsections())
          {
          if (renderResourceBlock(subsection, builder, styleContext, request, verse))
            result = true;
          }
        }
      }

    return (result);
    }

  /**
   * Replaces each cross reference in the line by its caller markup and registers the
   * reference text in the style context.
   */
  private String replaceCrossrefs(String text, Publication publication, StyleContext styleContext)
    {
    if (!crossrefsEnabled)
      return (removeHiddenBlocks(text));

    Pattern marker = getHiddenBlockPattern();
    Matcher matcher = marker.matcher(text);
    StringBuffer result = new StringBuffer(text.length());

    while (matcher.find())
      {
      String content = "";

      String callout = (matcher.group(3) != null)? matcher.group(3).trim() : "";  // trim spaces around the caller
      if (callout.equals("-"))
        {
        Bible book1 = currentBook2;
        if (book1 != null)
          {
          Catalog catalog = book1.getCatalog();
          if (catalog.getBoolean("crossref-caller-no-caller-to-auto"))
            {
            callout = "+";
            }
          }
        }

      if (callout.equals("-") && (crossRefMode == TextFormat.DEFAULT))
        {
        // a "-" caller in the default mode shows no cross reference
        }
      else
        {
        String crossRef = matcher.group(4);
        // The cross reference text is registered with the context, and its index makes the X- id.
        int noteIndex = styleContext.registerNote(crossRef, publication);

        String crossRefCaller = callout;
        String callout2 = formatCrossrefCaller(crossRefCaller);

        switch (outputType)
          {
          case APP:
          {
          callout = "<a href=\"X-" + noteIndex + "\"><sup>" + callout2 + "</sup></a>";
          content = buildSpan("footnote", callout);
          break;
          }
          case HTML:
          {
          callout = "<span class=\"footnote selectable\" id=\"X-" + noteIndex + "\"><sup>" + callout2 + "</sup></span>";
          content = callout;
          break;
          }
          default:
            break;
          }
        }

      matcher.appendReplacement(result, Matcher.quoteReplacement(content));
      }

    matcher.appendTail(result);

    String line = result.toString();
    return (line);
    }

  /**
   * Renders the chapter's own segments with its own style context.
   */
  private void appendVerseBlock(Bible book, Publication doc, Chapter chapter, StringBuilder builder)
    {
    ParagraphState parser = chapter.getParagraphState();
    StyleContext styleContext = chapter.getStyleContext();

    renderSection(parser, book, doc, chapter, builder, styleContext);
    }

  /**
   * Closes the list item, and every open list when the next segment is no list item; a missing
   * next segment closes nothing.
   */
  private void closeListItem(ParagraphState parser, StringBuilder builder, int index, VerseRequest request)
    {
    endPendingParagraph(builder, request);
    builder.append("</li>");

    // when the next token is no list item, close all open lists
    String token = tokenText(parser, index + 1);
    if (StringUtils.isNotEmpty(token))
      {
      if (!ParagraphStyle.getTypes(getStyleMap().find(token)).contains(ParagraphStyle.LIST_ITEM))
        {
        List segments = request.getSegments();
        while (!segments.isEmpty())
          {
          builder.append(HtmlRenderer.NEWLINE);
          builder.append("</");
          String tagName = (String)segments.get(segments.size()-1);
          builder.append(tagName);
          builder.append(">");

          segments.remove(segments.size() - 1);
          }
        }
      }
    }

  /**
   * Writes the first entry of the list whose code's chapter number equals the given verse number,
   * as a resource block; true when one was written.
   */
  private boolean renderResourceBlock(ResourceList resources, StringBuilder builder, StyleContext styleContext, VerseRequest request, int verse)
    {
    final int amount = resources.size();
    for (int index=0; index < amount; index++)
      {
      ResourceEntry section = resources.get(index);
      Reference ref = new Reference(section.getCode());
      if (verse == ref.getChapterNumber())
        {
        ResourceEntry entry = section;
        ParagraphState parser = ParagraphState.of(UsfmReader.tokenize(section.getText()));

        endPendingParagraph(builder, request);
        endOpenBlock(builder, request);

        boolean enable = entry.getSettings().getBoolean("collapsible");
        String label = buildLinkText(request, entry, ref);
        appendResourceBlock(builder, request, label, enable, "resource-" + entry.getName());
        renderSection(parser, request.getBook(), request.getChapter(), request.getVerse(), builder, styleContext);
        appendIndent(builder, request, enable);

        return (true);
        }
      }

    return (false);
    }

  /**
   * Writes the chapter label as a div of the given class, when chapter numbers are shown for the
   * publication.
   */
  private void appendCaller(StringBuilder builder, Publication doc, String query, String number, VerseRequest request)
    {
    if (shouldShowChapterNumber(doc))
      {
      builder.append(buildDivContent(number, query));
      builder.append(" ");
      }
    }

  private boolean containsRtlMark(String line)
    {
    return (line.contains("\u200F"));
    }

  private void appendStyles(StringBuilder builder, Bible book, Publication doc)
    {
    appendStyleSheet(builder, book, doc, true, true);
    }

  /**
   * Counts the entries equal to the given type; appendNoteEntry uses it to number headings per
   * marker.
   */
  private int countOccurrences(List summary, String type)
    {
    int count = 0;

    for (String summary1 : (List<String>) summary)
      {
      if (summary1.equals(type))
        {
        count++;
        }
      }

    return (count);
    }

  /**
   * Writes the video groups placed at this position on this chapter when videos are shown; true
   * when any was written.
   */
  private boolean appendBlocksOfType(Placement.Position placement, StringBuilder builder, StyleContext styleContext, VerseRequest request)
    {
    boolean foundResult = false;

    if (request.hasStyle())
      {
      if (!shouldDisplayVideos(request.getChapter()))
        {
        return (foundResult);
        }

      String faceValue = request.getTitle();
      VerseRange leftChecker = new VerseRange(faceValue);

      ArrayList videos = request.getStyle();
      for (Object styleItem : videos)
        {
        VideoItem video = (VideoItem)styleItem;

        // an item can have several placements
        ArrayList placements = video.getPlacements();

        for (Object kidTemp : placements)
          {
          Placement kid = (Placement)kidTemp;
          if (kid.getPosition() == placement)
            {
            Reference kidRef = new Reference(kid.getReference());
            if (isSameReference(request.getBook(), request.getChapter(), request.getVerse(), kid))
              {
              if (isInsertionAllowed(placement, leftChecker, kidRef))
                {
                endOpenBlock(builder, request);
                writeVideoBlock(builder, video, styleContext);
                foundResult = true;
                }
              }
            }
          }
        }
      }

    return (foundResult);
    }

  // puts each [chord] above the word that follows it
  private String formatChords(String html)
    {
    // "[G]Amazing grace" becomes a ruby with base "Amazing" and annotation "G", followed by "
    // grace"; spaces after the chord are copied before the word.
    Matcher matcher = CHORD_PATTERN.matcher(html);
    StringBuilder result = new StringBuilder();
    int lastMatchEnd = 0;

    while (matcher.find(lastMatchEnd))
      {
      String chord = matcher.group(1);
      int endingPos = matcher.end();

      result.append(html, lastMatchEnd, matcher.start());

      while ((endingPos < html.length()) && Character.isWhitespace(html.charAt(endingPos)))
        {
        result.append(html.charAt(endingPos));
        ++endingPos;
        }

      lastMatchEnd = findWordEnd(html, endingPos);

      if (lastMatchEnd > endingPos)
        {
        String lyric = html.substring(endingPos, lastMatchEnd);
        result.append(rubyChord(lyric, chord));

        continue;
        }

      // no word follows the chord
      result.append(rubyChord(nonBreakingSpace, chord));
      lastMatchEnd = endingPos;
      }

    result.append(html.substring(lastMatchEnd));

    return (result.toString());
    }

  /**
   * Writes the stylesheet: the font faces, then each app style merged with the collection's and
   * the publication's versions, then the fixed rules. The shared body rule is adjusted for
   * direction, font, background and size while writing, and the background is restored afterward.
   */
  private void appendStyleSheet(StringBuilder builder, Bible book, Publication doc, boolean complete, boolean resolveColors)
    {
    if (complete)
      writeFontFaces(document.getFontFaces(), getTitle(), builder);

    ThemeSettings stylesInfo = (book != null) ? book.getStyleInfo() : null;

    // styles of the publication take precedence over those of the book
    ThemeSettings styles1 = (doc == null) || doc.getSettings().getStyles().isEmpty() ? null : doc.getSettings();
    ThemeSettings stylesInfo2 = (styles1 != null) ? styles1 : stylesInfo;

    StyleList styleList = document.getStyles();
    CssRule ruleDefaults = styleList.findRule("body");
    // When the direction differs, a copy of the style list is made before the body rule is
    // changed.
    if (ruleDefaults != null)
      {
      if ((stylesInfo2 != null) && (stylesInfo2.getTextDirection() != null) && (TextDirection.fromValue(ruleDefaults.getProperty("direction")) != stylesInfo2.getTextDirection()))
        {
        // the direction differs, so work on a copy of the styles
        styleList = new StyleList();
        styleList.addAll(document.getStyles());
        }
      }

    ruleDefaults = styleList.findRule("body");
    String savedBackground;
    if (ruleDefaults != null)
      {
      if ((stylesInfo2 != null) && (stylesInfo2.getTextDirection() != null))
        {
        ruleDefaults.setProperty("direction", stylesInfo2.getTextDirection().getValue().toLowerCase());
        String fontFamily = (book != null) ? book.getFontFamily(doc) : null;
        if (StringUtils.isNotEmpty(fontFamily))
          {
          ruleDefaults.setProperty("font-family", fontFamily);
          }
        }

      if (backgroundColor != null)
        {
        savedBackground = ruleDefaults.getProperty("background-color");
        ruleDefaults.setProperty("background-color", backgroundColor);
        }
      else
        {
        savedBackground = null;
        }

      // EPUB leaves the font size to the reader; other targets scale it with computeImageWidth.
      if (isEpub())
        {
        ruleDefaults.removeProperty("font-size");
        }
      else
        {
        if (book != null)
          {
          ruleDefaults.setProperty("font-size", computeImageWidth(book, doc) + "px");
          int scale = computeScaledWidth(book, doc);
          if (scale != getOffset(book, doc))
            {
            ruleDefaults.setProperty("line-height", scale + "%");
            }
          }
        }
      }
    else
      {
      savedBackground = null;
      }

    ColorScheme itemColors = resolveColors ? document.getColorScheme() : null;
    String languageCode = document.getColorTheme();

    // HTML files get readable multi-line CSS when colours are resolved; everything else is written
    // in single-line form.
    CssFormat format = resolveColors ? ((outputType == OutputFormat.HTML) ? CssFormat.MULTI_LINE : CssFormat.SINGLE_LINE) : CssFormat.SINGLE_LINE;
    StyleList mergedStyles = new StyleList();

    StyleList itemCtx = (stylesInfo != null) ? stylesInfo.getStyles() : null;
    StyleList docStyleList = (styles1 != null) ? styles1.getStyles() : null;

    for (CssStyle item : styleList)
      {
      String sel = item.getSelector();
      if (!item.getProperties().isEmpty() && StringUtils.isNotEmpty(sel))
        {
        CssStyle selCtx = itemCtx != null ? itemCtx.find(sel) : null;
        CssStyle selGlob = docStyleList != null ? docStyleList.find(sel) : null;

        // A style no collection or publication overrides is kept only in the complete sheet,
        // except body, which is always kept.
        if ((selGlob == null) && (selCtx == null))
          {
          if (complete || sel.equals("body"))
            {
            mergedStyles.add(item);
            }
          }
        else
          {
          if (complete)
            {
            mergedStyles.add(mergeStyles(item, selCtx, selGlob));
            }
          else
            {
            mergedStyles.add(mergeStyles(null, selCtx, selGlob));
            }
          }
        }
      }

    // Selection styles exist only in the app; red-letter and phrase highlighting styles are
    // dropped when those features are off.
    if (outputType != OutputFormat.APP)
      mergedStyles.remove(mergedStyles.find("div.selected"));

    if (!hasScripts && !isAnnotated())
      {
      mergedStyles.remove(mergedStyles.find("span.wj"));
      }

    if (!hasFeature("audio-highlight-phrase"))
      {
      mergedStyles.remove(mergedStyles.find("highlighting"));
      }

    // With full-width videos, the video block gets the negative of the body margins, so it spans
    // them.
    if (hasFeature("video-full-screen-width"))
      {
      // videos span the body margins
      String bodyHtmlClass = getBodyClass(doc);
      CssRule bodyDiv = mergedStyles.findRule("body." + bodyHtmlClass);
      if (bodyDiv != null)
        {
        String marginLeft = bodyDiv.getProperty("margin-left");
        String marginRight = bodyDiv.getProperty("margin-right");
        CssRule videoDiv = mergedStyles.findRule("div.video-block");
        if (videoDiv != null)
          {
          if (StringUtils.isNotEmpty(marginLeft))
            {
            videoDiv.setProperty("margin-left", "-" + marginLeft);
            }
          if (StringUtils.isNotEmpty(marginRight))
            {
            videoDiv.setProperty("margin-right", "-" + marginRight);
            }
          }
        }
      }

    // Font faces with a language or feature setting carry it into every rule using that font.
    for (CssStyle kid : styleList)
      {
      CssRule rule = kid;
      String fontName = rule.getProperty("font-family");
      if (StringUtils.isNotEmpty(fontName))
        {
        FontFace meta = document.getFontFaces().findFace(fontName, "normal", "normal");
        if (meta != null)
          {
          if (StringUtils.isNotEmpty(meta.getProperty("font-language")))
            {
            rule.setProperty("font-language-override", meta.getProperty("font-language"));
            }
          if (StringUtils.isNotEmpty(meta.getProperty("font-features")))
            {
            rule.setProperty("font-feature-settings", meta.getProperty("font-features"));
            }
          }
        }
      }

    for (CssStyle styleItem : mergedStyles)
      {
      String line = styleItem.toCss(itemColors, languageCode, format, new StringBuilder());
      if (isEpub())
        {
        line = line.replaceAll("direction:\\s*\\w*;", ""); // strip out all direction properties
        }
      if (StringUtils.isNotEmpty(line))
        {
        appendLine(builder, line);
        }
      }

    // Rules every complete sheet needs: image width, inline text divs, per-target extras, icons,
    // video, notes, chords, collapsibles, resources and parallel texts.
    if (complete)
      {
      appendLine(builder, "img { max-width: 100%; }");
      appendLine(builder, ".txs { display: inline; }");

      if (outputType == OutputFormat.EPUB)
        {
        appendLine(builder, ".-epub-media-overlay-active { background-color: #FFFF99; }");
        }
      else if (outputType == OutputFormat.APP)
        {
        appendLine(builder, "* { -webkit-tap-highlight-color: rgba(0, 0, 0, 0); }"); // no tap highlighting
        }
      else if (outputType == OutputFormat.HTML)
        {
        appendBaseStyles(builder, book);
        }

      appendLine(builder, ".icon-launch { height: 40px; width: 28px; margin-left: 2px; margin-right: 2px; }");
      appendLine(builder, ".float-left { float: left; overflow:hidden; }");
      appendLine(builder, ".float-right { float: right; overflow:hidden; }");
      appendLine(builder, ".plan-close-icon { height:30px; width:18px; margin-left:2px; margin-right:2px; }");
      appendLine(builder, ".icon-left { position: absolute; left:6px; }");
      appendLine(builder, ".icon-right { position: absolute; right:6px; }");

      appendVideoStyles(builder);

      appendLine(builder, "span.footnote > a:link { text-decoration: none; }");
      appendLine(builder, "ruby.chord { ruby-align: start; line-height: 2.2; }");
      appendLine(builder, "div.chord-line.top-spacing { padding-top: 24px; }");

      appendCollapsibleStyles(builder);

      appendResourceStyles(builder, styleList);

      appendVerseByVerseStyles(builder, book, doc, itemColors, languageCode, format);
      }

    if (!resolveColors && complete)
      {
      writeColorThemes(document, builder);
      }

    // restore the shared body rule
    if ((savedBackground != null) && (ruleDefaults != null))
      {
      ruleDefaults.setProperty("background-color", savedBackground);
      }
    }

  /**
   * A fresh style context; the caller cycle starts again with it.
   */
  private StyleContext createStyleContext()
    {
    resetRotationIndex();

    return(new StyleContext());
    }

  /**
   * builds the image markup, a link for zoomable images in the app, with an optional caption
   */
  private String renderImage(StyleContext styleContext, String macro, String imagePath, String caption, String location, VerseRequest request)
    {
    String content = "";
    String path = findAnchor(imagePath);

    if (path != null)
      {
      int index = styleContext.registerImage(path);

      switch (outputType)
        {
        case APP:
          {
          if (macro.contains("audio-link"))
            {
            content = "<img src=\"" + path + "\" />";
            }
          else
            {
            Artwork info = findIllustration(StringUtils.getFileName(path));
            ImageZoom imageZoom = info != null ? info.getZoom() : ImageZoom.DEFAULT;
            // The image is a zoom link "I-" plus its index only in the app, when the illustration
            // allows zoom or uses the default with zoom-illustrations on.
            if ((imageZoom == ImageZoom.ALLOW_ZOOM) || ((imageZoom == ImageZoom.DEFAULT) && zoomIllustrations))
              {
              content = "<a href=\"I-" + index + "\"><img src=\"" + path + "\" /></a>";
              }
            else
              {
              content = "<img src=\"" + path + "\" />";
              }
            }
          break;
          }

        default:
        {
        content = "<img src=\"" + path + "\" />";
        break;
        }
        }

      // Without a caption, and unless the page has no text, the image is an inline span; otherwise
      // it gets an image-block div with the caption and location, and an open div is closed first.
      if (!StringUtils.isNotEmpty(caption) && !isInlineStyles())
        {
        content = buildSpan("image", content);
        }
      else
        {
        String text = "";
        if (request.isDivOpen())
          {
          text = text + "</div>";
          request.setEnabled(false);
          request.setDiv(false);
          }

        text = text + openDiv("image-block");
        text = text + buildSpan("image", content);

        if (StringUtils.isNotEmpty(caption))
          {
          if (StringUtils.isNotEmpty(location))
            {
            caption = caption + " (" + location + ")";
            }
          caption = buildSpan("caption", caption);
          text = text + buildDivContent("caption", caption);
          }
        text = text + closeDivTag();
        content = text;
        }
      }

    return (content);
    }

  /**
   * Writes a heading or major title. References are linked in reference headings except "mr",
   * other headings keep short tails together, and each heading gets an id numbered per marker
   * kind. When the page has audio timings the id is a timed text div.
   */
  private void appendNoteEntry(StringBuilder builder, StyleContext context, VerseRequest request, String bookName, EnumSet structure)
    {
    String refText = request.getBookName();
    Publication doc = request.getChapter();
    boolean needAnchor = request.hasReference() && request.getReference().needsAnchor();

    endPendingParagraph(builder, request);

    appendAfterBlocks(builder, context, request);

    endOpenBlock(builder, request);


    refText = expandInlineMacros(request.getBook(), request.getChapter(), refText, context, request);
    if (structure.contains(ParagraphStyle.REFERENCE) && !bookName.equals("mr"))
      {
      refText = renderRefs(refText, context,  request.getBook(), doc);
      }

    if (!structure.contains(ParagraphStyle.REFERENCE))
      {
      refText = keepShortLinesTogether(refText);
      }

    String classNoun = getBookDisplayName(bookName);

    // A newline separates an "s" heading from the text before it, unless the previous heading was
    // "s".
    if (classNoun.equals("s") && !lastSectionType.equals("s"))
      {
      builder.append(HtmlRenderer.NEWLINE);
      }

    openClassDiv(builder, classNoun);

    boolean needLabel = needAnchor && !structure.contains(ParagraphStyle.REFERENCE);
    String divLabel = bookName.replaceAll("\\d","");
    request.getSummaries().add(divLabel);
    int offs = countOccurrences(request.getSummaries(), divLabel);
    String aid = divLabel + offs;  // numbered per marker, e.g. "s1", "s2"

    if (needLabel)
      {
      // Single-file publications prefix the chapter's prefix so ids stay unique across chapters.
      String anchor = Publication.isSingleFileMode(doc) ? request.getVerse().getPrefix() + aid : aid;
      appendOpenDiv(builder, anchor, request);
      }
    else
      {
      builder.append(String.format("<div id=\"%s\">", aid));
      }

      builder.append(refText);

    request.setDiv(true);
    request.clearBookName();

    if (needLabel)
      {
      endPendingParagraph(builder, request);
      }
    else
      {
      builder.append(closeDivTag());
      }

    appendCloseDiv(builder);
    lastSectionType = bookName;
    request.setSorted(true);
    }

  /**
   * The drop cap is the chapter label in a "c-drop" div, when chapter numbers are shown.
   */
  private void appendDropCap(StringBuilder builder, VerseRequest request)
    {
    if (shouldShowChapterNumber(request.getChapter()))
      {
      builder.append(buildDivContent("c-drop", request.getQuery()));
      builder.append(" ");
      }
    }

  private static Map buildTagAliases() {
    Map aliases = new HashMap();
    // Compact-digit variants map to their non-digit equivalents.
    aliases.put("s1",    "s");
    aliases.put("sd1",   "sd");
    aliases.put("li1",   "li");
    aliases.put("pi1",   "pi");
    aliases.put("q1",    "q");
    aliases.put("qm1",   "qm");
    aliases.put("m1",    "m");
    aliases.put("ms1",   "ms");
    aliases.put("mt1",   "mt");
    aliases.put("mte1",  "mte");
    aliases.put("ili1",  "ili");
    aliases.put("im1",   "im");
    aliases.put("imt1",  "imt");
    aliases.put("imte1", "imte");
    aliases.put("io1",   "io");
    aliases.put("is1",   "is");
    aliases.put("zoli1", "zoli");
    aliases.put("zuli1", "zuli");
    // "st" canonicalizes to "mt2".
    aliases.put("st",    "mt2");
    return Collections.unmodifiableMap(aliases);
  }

  /**
   * A horizontal line closes the open block and drops the segment's text.
   */
  private void appendHorizontalRule(StringBuilder output, VerseRequest r) {
    endOpenBlock(output, r);
    output.append("<hr/>");
    r.setSorted(false);
    r.clearBookName();
  }

  /**
   * Renders one list of segments. The request is set up (settings, layout, placements, hints,
   * parallel texts, audio timings), each segment is passed to one writer by its style, its text is
   * expanded and written, and the open paragraph, after-blocks and block are closed at the end.
   * "Chapter" sections also get the top and bottom placements.
   */
  private void renderSection(ParagraphState content, Bible book, Publication publication, Chapter chapter, StringBuilder builder, StyleContext context) {
    final VerseRequest request = new VerseRequest(book, publication, chapter);
    boolean selected = chapter != null && chapter.isIntroduction();

    loadSettings(book, publication);

    // hide-empty-verses and hide-verse-number-1 are read once per section and passed to
    // writeVerse.
    final boolean hideEmpty = this.hasFeature("hide-empty-verses");
    final boolean hide1     = this.hasFeature("hide-verse-number-1");

    request.setMultiline(this.book.getLayoutMode() == DataSource.VERSE_BY_VERSE);
    request.setFullText(getSettingValue("verse-layout", "paragraphs").contains("one"));

    // Nested sidebar sections keep the placements of their page instead of collecting them again.
    if (!content.hasMarker("Sidebar")) {
      request.setBackgrounds(collectIllustrations(book, publication, chapter));
      request.setStyle(illustrationSet = collectMatchingRules(book, publication, chapter));
    }

    request.setLayout(chapterNumberFormat(publication));

    // A null chapter gets an empty RenderSettings, so the getHint calls below need no null check.
    RenderSettings hints = chapter != null ? chapter.getStyleContext().getHints() : new RenderSettings();

    buildVerseChapters(publication, chapter);
    updateTextState(content, request);

    if (content.hasMarker("Chapter")) {
      renderAnyContent(Placement.Position.TOP, builder, context, request);
    }

    for (int tokenIndex = 0; tokenIndex < content.size(); tokenIndex++) {
      Segment node    = (Segment) content.get(tokenIndex);
      String       tag     = node.getTag();
      request.setBookName(node.getText());

      EnumSet      style   = parseStyles(tag);

      // The first style that applies decides, so a marker that is both a paragraph and a heading
      // is written as a paragraph.
      if (style.contains(ParagraphStyle.PARAGRAPH) || style.contains(ParagraphStyle.LIST) || style.contains(ParagraphStyle.POETRY)) {
        writeParagraph(content, builder, context, request, tokenIndex, tag, style, selected, hints);
      } else if (style.contains(ParagraphStyle.VERSE_NUMBER)) {
        writeVerse(content, builder, context, request, tokenIndex, hideEmpty, node, hints, hide1);
      } else if ((style.contains(ParagraphStyle.SECTION_HEADING) || style.contains(ParagraphStyle.MAJOR_TITLE)) && request.hasBookName()) {
        appendNoteEntry(builder, context, request, tag, style);
      } else if (tag.equals("c")) {
        endOpenBlock(builder, request);
        // A "c" followed by "cl" leaves the label to the cl branch.
        if (!tokenText(content, tokenIndex + 1).equals("cl")) {
          appendLyricLine(book, publication, chapter, builder, request, node);
        }
        request.clearBookName();
      } else if (tag.equals("cl") && !Publication.isAudioOnly(publication)) {
        appendClosingSection(builder, context, request);
      } else if (style.contains(ParagraphStyle.HORIZONTAL_LINE)) {
        appendHorizontalRule(builder, request);
      } else if (style.contains(ParagraphStyle.INVISIBLE)) {
        endOpenBlock(builder, request);
        request.clearBookName();
      } else if (style.contains(ParagraphStyle.SIDEBAR)) {
        writeSidebar(builder, context, request, node);
      } else if (style.contains(ParagraphStyle.TABLE)) {
        writeTableRow(content, builder, context, tokenIndex, request);
      } else if (style.contains(ParagraphStyle.VIDEO)) {
        writeTextLine(builder, context, request);
      } else if (style.contains(ParagraphStyle.BLANK_LINE)) {
        appendClosingBlock(builder, request, tag);
      } else if (style.contains(ParagraphStyle.LIST_ITEM_SETTINGS) && request.hasBookName()) {
        replaceVerseNumber(tag, request);
      } else if (style.contains(ParagraphStyle.LIST_ITEM)) {
        appendListItem(builder, request, tag);
      } else if (style.contains(ParagraphStyle.BLOCK)) {
        closeBlock(builder, request, tag);
      }

      // Writers that consume the text clear it; whatever text remains is expanded, split into
      // phrases when timed, given reference links where allowed, and written.
      if (request.hasBookName()) {
        String pageItem = expandInlineMacros(request.getBook(), request.getChapter(), request.getBookName(), context, request);

        if (request.getOrder() == ParseLevel.PHRASE_LEVEL || request.isComplete()) {
          Annotation h = hints.getHint(request.getVerseNumber());
          pageItem = formatLyricLine(pageItem, request.getVersePrefix() + request.getVerseNumber(), h, request);
        }

        if (shouldParseReferences(request)) {
          pageItem = renderRefs(pageItem, context, book, publication);
        }

        // A "d" title set as the current class is wrapped in a span of that class.
        boolean isNote = currentClass.equals("d");
        if (isNote) {
          builder.append("<span class=\"");
          builder.append(currentClass);
          builder.append("\">");
        }

        builder.append(pageItem);
        request.setTextAppended(true);

        if (isNote) {
          builder.append("</span>");
        }

        if (!content.hasMarker("Sidebar")) {
          String nextTag = tokenText(content, tokenIndex + 1);

          // An open explanatory text box closes after its text, unless the next segment is another
          // im or ip paragraph.
          if (request.isHidden() && !(nextTag.equals("ip") || nextTag.equals("im"))) {
            appendIndent(builder, request, explanatoryTextCollapsible);
          }
        }
      }

      // List items close after their text has been written.
      if (style.contains(ParagraphStyle.LIST_ITEM)) {
        closeListItem(content, builder, tokenIndex, request);
      }
    }

    endPendingParagraph(builder, request);

    appendAfterBlocks(builder, context, request);

    endOpenBlock(builder, request);

    if (content.hasMarker("Chapter")) {
      renderAnyContent(Placement.Position.BOTTOM, builder, context, request);
    }
  }

  /**
   * Closes the blocks opened by appendResourceBlock: the content and block divs, plus the
   * collapsible div when there is one.
   */
  private void appendIndent(StringBuilder output, final VerseRequest r, boolean collapse) {

    if (r.isHidden()) {
      output.append(HtmlRenderer.NEWLINE);
      output.append(closeDivTag());
      output.append(closeDivTag());
      if (collapse) {
        output.append(closeDivTag());
      }
      r.setHidden(false);
    }
  }

  private boolean isTrailingPunctuation(char ch) {
    return sectionTitle.indexOf(ch) >= 0;
  }

  /**
   * Renders the \fig figures as images when illustrations are on and images are shown. The parts
   * are split at "|". With two parts where the second holds "=", the first is the caption and the
   * attributes give src and ref. Otherwise the file is the second part or the first part naming an
   * image, the caption the sixth part and the location the seventh. Remaining figures are then
   * removed.
   */
  private String expandFigures(String s, StyleContext context, VerseRequest request) {
    if (audioHighlight && shouldShowImages(currentBook)) {
      Matcher pageIndex = getFigurePattern().matcher(s);
      StringBuffer  sink      = new StringBuffer(s.length());
      int pos = 0;
      while (pageIndex.find()) {
        String extractedText = pageIndex.group(1);
        String              before           = s.substring(pos, pageIndex.start());

        String caption;
        String              fileName         = "";
        String alt;
        List<String> components = StringUtils.split(extractedText, '|');
        if (components != null) {
          if (components.size() == 2 && components.get(1).contains("=")) {
            caption = components.get(0);
            TagAttributes attributes = new TagAttributes(components.get(1), null);
            fileName = attributes.has("src") ? attributes.get("src") : "";
            alt = attributes.has("ref") ? attributes.get("ref") : "";
          } else {
            if (components.size() <= 1 || !ImageFiles.isImageFile((fileName = components.get(1).trim()))) {
              fileName = "";
            }

            // Fall back to the first component that names an image file.
            if (StringUtils.isEmpty(fileName)) {
              for (String component : components) {
                String trimmed = component.trim();
                if (ImageFiles.isImageFile(trimmed)) {
                  fileName = trimmed;
                  break;
                }
              }
            }

            caption = components.size() > 5 ? components.get(5).trim() : "";
            alt = components.size() > 6 ? components.get(6).trim() : "";
          }
        } else {
          fileName = "";
          caption    = "";
          alt        = "";
        }

        pageIndex.appendReplacement(sink, Matcher.quoteReplacement("" + renderImage(context, before, fileName, caption, alt, request)));
        pos = pageIndex.end();
      }
      pageIndex.appendTail(sink);
      s = sink.toString();
    }
    return removeFigures(s);
  }

  /**
   * HTML annotated pages load pwa-main.js; the collapsible and plan scripts are wrapped in one
   * script element only when either wrote something.
   */
  private void appendScripts(StringBuilder builder) {
    if (outputType == OutputFormat.HTML && isAnnotated()) {
      appendLine(builder, "<script type='text/javascript' src='./pwa-main.js'></script>");
    }

    StringBuilder script = new StringBuilder();
    writeCollapsibleScript(script);
    writePlanProgressScript(script);

    if (script.length() > 0) {
      appendLine(builder, "");
      writeScriptOpen(builder);
      builder.append(script);
      writeScriptClose(builder);
    }
  }

  /**
   * Closes the block div recorded in the request, if any.
   */
  private void endOpenBlock(final StringBuilder output, final VerseRequest r) {
    if (r.isEnabled()) {
      appendCloseDiv(output);
      r.setEnabled(false);
    }
  }

  private boolean isLeadingPunctuation(char ch) {
    return chapterTitle.indexOf(ch) >= 0;
  }

  /**
   * Replaces image file names ("foo.png") in free text with the anchor found by
   * {@link #findAnchor}, unless the text already links to that file.
   */
  private String linkImageFiles(String text) {
    Pattern        imageTokenPattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
    StringBuffer   result     = new StringBuffer(text.length());
    Matcher        matcher    = imageTokenPattern.matcher(text);

    while (matcher.find()) {
      String token       = matcher.group(0);

      // A file name that already appears as an href stays as it is; any other is replaced by its
      // anchor, or removed when none is found.
      if (!text.contains("href=\"" + token + "\"")) {
        String replacement = findAnchor(StringUtils.normalizePath(token));
        if (!StringUtils.isNotEmpty(replacement)) {
          replacement = "";
        }
        matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
      }
    }

    matcher.appendTail(result);
    return result.toString();
  }

  /**
   * Writes the footers of the main text and of the parallel texts, skipping repeats and separating
   * them with a rule, in one footer div; the second class marks a collection other than the
   * selected one.
   */
  private void appendFooters(Bible book, Publication publication, StringBuilder builder) {
    List<String> labels = new ArrayList<String>();
    String    labelRef = buildFooter(book, publication);

    if (StringUtils.isNotEmpty(labelRef)) {
      String footerClass = book == this.book.getSelectedBook() ? "footer" : "footer footer-pane2";
      builder.append("<div class=\"");
      builder.append(footerClass);
      builder.append("\">");
      appendFooterLines(builder, labelRef);
      labels.add(labelRef);
    }

    if (footerEntries != null) {
      for (BookPosition position : footerEntries) {
        if (position != null) {
          String footer = buildFooter(position.getBible(), position.getPublication());
          if (StringUtils.isNotEmpty(footer) && !labels.contains(footer)) {
            if (!labels.isEmpty()) {
              builder.append("<hr/>");
            } else {
              builder.append("<div class=\"");
              builder.append(book == this.book.getSelectedBook() ? "footer" : "footer footer-pane2");
              builder.append("\">");
            }
            appendFooterLines(builder, footer);
            labels.add(footer);
          }
        }
      }
    }

    if (!labels.isEmpty()) {
      builder.append("</div>");
    }
  }

  /**
   * Closes the text div recorded in the request, if any.
   */
  private void endPendingParagraph(final StringBuilder output, final VerseRequest r) {
    if (r.isCompact()) {
      appendCloseDiv(output);
      r.setCompact(false);
    }
  }

  private boolean isBreakingChar(char ch) {
    return breakingChars.indexOf(ch) >= 0;
  }

  /**
   * Wraps each \rq block in an rq span, with its references linked.
   */
  private String expandRedLetterSpans(Bible book, Publication publication, String markup, StyleContext context) {
    if (markup.contains("\\rq") || markup.contains("\\+rq")) {
      Matcher   contentIterator = getRequirementPattern().matcher(markup);
      StringBuffer          matchSink       = new StringBuffer(markup.length());
      while (contentIterator.find()) {
        String content = contentIterator.group(3) != null ? contentIterator.group(3) : "";
        content = renderRefs(content, context, book, publication);
        contentIterator.appendReplacement(matchSink, Matcher.quoteReplacement("<span class=\"rq\">" + content + "</span>"));
      }
      contentIterator.appendTail(matchSink);
      markup = matchSink.toString();
    }
    return markup;
  }

  /**
   * Writes each note as an EPUB footnote aside with the ids f0, f1, ... in list order, holding the
   * caller and the rendered note text.
   */
  private void appendFootnotes(List<TextNode> footnotes, String magicName, Bible book, Chapter chapter, StringBuilder sink) {
    VerseRequest r =  new VerseRequest();
    int          idx = 0;

    for (TextNode footnote : footnotes) {
      String s = magicName + idx;
      sink.append(HtmlRenderer.NEWLINE);

      sink.append("<aside epub:type=\"footnote\" id=\"");
      sink.append(s);
      sink.append("\">");
      sink.append("<div>");
      sink.append("<sup>");
      sink.append(footnote.getMarker());
      sink.append("</sup>");
      sink.append(vspLabel());
      sink.append(renderFootnoteLink(book, footnote, null, r));
      sink.append("</div>");
      sink.append("</aside>");
      idx++;
    }
  }

  /**
   * Runs once after a verse: annotations, then in verse-by-verse layout the parallel verses and
   * the close of the verse block, then the after placements. A paragraph that was open is reopened
   * when placements were written.
   */
  private void appendAfterBlocks(StringBuilder output, StyleContext context, VerseRequest request) {
    if (request.isReversed()) {
      request.setReversed(false);

      appendAnnotations(output, context, request);

      if (request.isMultiline()) {
        endOpenBlock(output, request);
        appendVerseByVerse(output, context, request);
        appendCloseDiv(output);
        // The level alternates: 0 or 2 gives 1, and 1 gives 2.
        request.setLevel((request.getLevel() % 2 + 1));
      } else if (request.isFullText()) {
        endOpenBlock(output, request);
      }

      boolean enabled = request.isEnabled();
      if (renderAnyContent(Placement.Position.AFTER, output, context, request) && enabled) {
        openClassDiv(output, "p");
        request.setEnabled(true);
      }
    }
  }

  /**
   * Returns true for any file name.
   */
  private boolean acceptsAll(String auxEntry) {
    return true;
  }

  /**
   * Turns \jmp blocks with a link-href into reference links; links to anchors, images or nothing
   * keep only their text. A "prj:" target names another collection before the space.
   */
  private String expandJumpLinks(Bible book, String markup, StyleContext style) {
    if (markup.contains("\\jmp") || markup.contains("\\+jmp")) {
      Matcher   contentIterator = getJumpPattern().matcher(markup);
      StringBuffer          sink                      = new StringBuffer(markup.length());

      while (contentIterator.find()) {
        String kind = contentIterator.group(3) != null ? contentIterator.group(3) : "";

        TagAttributes attributes   = new TagAttributes(contentIterator.group(5), "link-href");

        if (!attributes.isEmpty()) {
          String ref  = attributes.get("link-href");
          attributes.get("link-id");
          attributes.get("link-title");

          if (StringUtils.isNotEmpty(ref) && !ref.startsWith("#") && !isImageFile(ref)) {

            if (ref.startsWith("prj:") && ref.indexOf(' ') >= 0) {
              int space = ref.indexOf(' ');
              String bookCode  = ref.substring(0, space);
              Bible  bookRef   = this.book.findBook(bookCode);
              ref = ref.substring(space + 1);
              Reference verseId = new Reference(ref);
              if (bookRef != null) {
                verseId.setBibleId(bookRef.getCode());
              }
              ref = buildCrossRefLink(book, verseId, style);
              kind = formatLink(ref, kind);

            } else {
              Reference verseId = new Reference(ref);
              ref = buildCrossRefLink(book, verseId, style);
              kind = formatLink(ref, kind);
            }
          }
        }

        contentIterator.appendReplacement(sink, Matcher.quoteReplacement(kind));
      }
      contentIterator.appendTail(sink);
      markup = sink.toString();
    }

    return markup;
  }

  /**
   * EPUB pages end with a spacer and the footnote asides, then endnote asides with ids starting
   * with "e".
   */
  private void appendNoteSections(Bible book, Chapter chapter, StringBuilder sink) {
    sink.append(HtmlRenderer.NEWLINE);
    sink.append("<div>&#160;</div>");
    sink.append(HtmlRenderer.NEWLINE);
    appendFootnotes(chapter.getStyleContext().getFootnotes(), "f", book, chapter, sink);
    if (chapter.getStyleContext().hasEndnotes()) {
      appendFootnotes(chapter.getStyleContext().getEndnotes(), "e", book, chapter, sink);
    }
  }

  /**
   * Converts "\zbr" markers to HTML line breaks.
   */
  private String replaceLineBreakMarkers(String text) {
    return text.replaceAll("\\\\zbr", "<br/>");
  }

  /**
   * Collects the visible artworks that have a placement matching the chapter.
   */
  private AssetList collectIllustrations(Bible book, Publication publication, Chapter chapter) {
    AssetList illustration = new AssetList("illustration");

    if (publication != null && chapter != null) {
      ArrayList items = this.document.getIllustration();
      for (Object item : items) {
        Artwork artwork = (Artwork) item;
        if (artwork.hasPlacements()) {
          ArrayList    placements = artwork.getPlacements();

          for (Object placement : placements) {
            if (isSameReference(book, publication, chapter, (Placement) placement)) {
              illustration.add(artwork);
            }
          }
        }
      }
    }
    return illustration;
  }

  /**
   * Opens a list item of the level in the marker's digits (none means 1), as ordered when the
   * marker holds an "o". Deeper lists are closed, missing levels are opened (an ol starting at its
   * counter), the li is written, and the level's counter goes up by one.
   */
  private void appendListItem(StringBuilder output, VerseRequest request, String tag) {
    endPendingParagraph(output, request);
    endOpenBlock(output, request);
    int levelNum = StringUtils.parseInt(tag.replaceAll("\\D", ""));
    if (levelNum == 0) {
      levelNum = 1;
    }
    List<String>  tagStack     = request.getSegments();
    List<Integer> counterStack = request.getNotes();
    boolean ordered  = tag.contains("o");

    while (tagStack.size() > levelNum) {
      int    tagNum = tagStack.size() - 1;
      String tagName   = tagStack.get(tagNum);
      output.append("</");
      output.append(tagName);
      output.append(">");
      tagStack.remove(tagNum);
    }

    while (counterStack.size() > levelNum) {
      counterStack.remove(counterStack.size() - 1);
    }

    while (counterStack.size() < levelNum) {
      counterStack.add(1);
    }

    while (tagStack.size() < levelNum) {
      if (ordered) {
        tagStack.add("ol");
        String style        = "ol" + levelNum;
        String styleClass = " class=\"" + style + "\"";
        int olCounter = counterStack.get(tagStack.size() - 1);
        output.append(HtmlRenderer.NEWLINE);
        output.append("<ol start=\"");
        output.append(olCounter);
        output.append("\"");
        output.append(styleClass);
        output.append(">");
      } else {
        tagStack.add("ul");
        String listNesting    = "ul" + levelNum;
        String styleClass = " class=\"" + listNesting + "\"";
        output.append(HtmlRenderer.NEWLINE);
        output.append("<ul");
        output.append(styleClass);
        output.append(">");
      }
    }
    String styleClass = " class=\"" + (ordered ? "oli" : "uli") + levelNum + "\"";

    output.append(HtmlRenderer.NEWLINE);
    output.append("  <li");
    output.append(styleClass);
    output.append(">");

    if (request.getOrder() == ParseLevel.PHRASE_LEVEL) {
      request.incrementPart();
      appendTextDiv(output, request.getVersePrefix() + request.getVerseNumber() + "+" + request.getPart(), null, request);
    }

    int last = levelNum - 1;
    counterStack.set(last, counterStack.get(last) + 1); // Auto increment order
    currentClass = tag;
    request.setSorted(false);
  }

  /**
   * App pages get the fade script, plus the video helpers when any filter group has video streams.
   */
  protected void appendHeader(StringBuilder builder) {
    writeFadeScript(builder);
    if (getContext().getFilterList().hasVideoStreams()) {
      appendLine(builder, "");
      writeVideoScript(builder);
    }
  }

  public String getChapterId() {
    return chapterId;
  }

  public String getHeaderHtml() {
    return headerHtml;
  }

  /**
   * Writes the chapter navigation script: the ranges of visible chapters,
   * whether the book has an introduction, and the base file name.
   */
  public void appendChapterScript(StringBuilder builder, Bible book, Publication publication, int idx, String chapterUrlPrefix) {
    StringBuilder     list           = new StringBuilder();
    List<Chapter>     chapters       = publication.getVisiblePages();

    if (chapters != null) {
      Chapter currentChapter = publication.getLastPage();
      int startChapter = -1;
      int endChapter   = -1;
      boolean hasGaps  = false;
      int lastChapter  = -1;

      for (Chapter aChapter : chapters) {
        boolean flush = true;
        if (startChapter < 0) {
          startChapter = aChapter.getNumber();
          endChapter   = lastChapter;
        } else if (aChapter.getNumber() != (endChapter + 1)) {
          hasGaps = true;
        } else {
          endChapter = lastChapter;
        }

        if (aChapter == currentChapter) {
          if (hasGaps) {
            appendRange(list, startChapter, endChapter);
            startChapter = aChapter.getNumber();
          }

          endChapter = aChapter.getNumber();
        } else {
          flush = hasGaps;
        }

        if (flush) {
          appendRange(list, startChapter, endChapter);
          startChapter = aChapter.getNumber();
          hasGaps      = false;
          lastChapter  = -1;
        } else {
          lastChapter = endChapter;
          hasGaps     = flush;
        }

        endChapter  = aChapter.getNumber();
      }
    }

    String prefix2 = StringUtils.isNotEmpty(chapterUrlPrefix) ? (chapterUrlPrefix + "-") : "";
    String fName   = prefix2 + StringUtils.padNumber(idx, 2) + "-" + publication.getBookId() + "-";

    appendLine(builder, "");
    appendLine(builder, "// Chapters");
    appendLine(builder, "var chapters = [" + list + "];");
    appendLine(builder, "var hasIntro = " + (publication.hasIntroduction() ? "true;" : "false;"));
    appendLine(builder, "var baseRef  = \"" + fName + "\";");
    appendLine(builder, "");
  }

  public String getFooterHtml() {
    return footerHtml;
  }

  /**
   * layout-direction 1 means right to left; any other value, or none, means left to right.
   */
  public boolean hasRtlDirection() {
    return book.getSettings().getSettings().getInt("layout-direction", 0) == 1;
  }

    /**
     * A footnote's text rendered like a page note: split into spans, glossary words linked, then
     * formatted.
     */
    public String renderFootnoteLink(Bible book, TextNode fnNode, StyleContext parentContext, VerseRequest req) {
        String elemHtml = applyFootnoteFont(fnNode, parentContext, book, req);
        elemHtml = renderSegment(book, fnNode, parentContext, elemHtml, req);
        return elemHtml;
    }

    /**
     * Plain text of a passage for copying or sharing, with unbalanced quotes fixed; a missing book
     * or chapter gives "".
     */
    public String renderElementText(Bible book, Reference ref) {
        ParagraphState state = new ParagraphState();
        StyleRegistry styleMap = this.book.getSettings().getStyleRegistry();
        Publication pub = book.findPublication(ref.getBookId());
        Chapter chap = pub != null ? pub.findPage(ref.getChapterNumber()) : null;
        if (chap != null) {
            // The segments of the verses asked for; without a verse, those of the whole chapter.
            int from = ref.getStartVerse();
            int to = ref.hasEndVerse() ? ref.getEndVerse() : from;
            boolean inRange = from <= 0;
            for (Object item : chap.getParagraphState()) {
                Segment segment = (Segment) item;
                if (from > 0 && segment.getType().equals("v")) {
                    int verse = StringUtils.parseInt(segment.getVerseNumber());
                    inRange = verse >= from && verse <= to;
                }
                if (inRange) {
                    state.add(segment);
                }
            }
            StringBuilder passageText = new StringBuilder();
            Iterator iter = state.iterator();
            while (iter.hasNext()) {
                Segment segment = (Segment) iter.next();
                if (passageText.length() > 0) {
                    passageText.append(" ");
                }
                EnumSet segStyles = ParagraphStyle.getTypes(styleMap.find(segment.getTag()));
                if (allowsVerseSplit(segStyles)) {
                    String plainText = toPlainText(segment.getText());
                    passageText.append(plainText);
                }
            }
            String refText = passageText.toString();
            return applySmartQuotes(refText, book, pub);
        } else {
            return "";
        }
    }

    public boolean isAnnotated() {
        return annotated;
    }

    /**
     * Turns \vp, \fv, \va, \sup and other commands into spans. Passes repeat until one replaces
     * nothing, so nested commands marked by markNestedCommands are also resolved. For example \va
     * 4 becomes a va span holding "(4)".
     */
    public String expandVerseMacros(String verseText) {
        String protectedText = MarkupProcessor.markNestedCommands(verseText);
        String currentText = protectedText;
        Matcher m = getCommandMatcher();
        boolean replaced;
        // Repeats until a pass replaces nothing.
        do {
            m.reset(currentText);
            replaced = false;
            StringBuffer buf = new StringBuffer(currentText.length());
            while (m.find()) {
                replaced = true;
                String cmd = m.group(2);
                String replacement;
                if (cmd.equals("vp")) {
                    replacement = buildSpan("v", m.group(3));
                } else if (cmd.equals("fv")) {
                    replacement = buildSpan("fv", m.group(3));
                } else if (cmd.equals("va")) {
                    replacement = buildSpan("va", "(" + m.group(3) + ")");
                } else if (cmd.equals("sup")) {
                    replacement = "<sup>" + m.group(3) + "</sup>";
                } else {
                    replacement = buildSpan(cmd, m.group(3));
                }
                m.appendReplacement(buf, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(buf);
            currentText = buf.toString();
        } while (replaced);
        return currentText;
    }

    /**
     * Scales the app font size by this collection's text size over the first book's: size 20 with
     * text sizes 27 and 18 gives 30. A publication's own positive size replaces the collection's;
     * a missing size leaves the app size.
     */
    public int computeImageWidth(Bible book, Publication bookChapter) {
        int rootWidth = this.book.getFirstBook().getStyleInfo().getTextSize();
        int bookWidth = book.getStyleInfo().getTextSize();
        if (rootWidth <= 0 || bookWidth <= 0) {
            return document.getFontSize();
        }
        int maxWidth = bookWidth;
        if (bookChapter != null && bookChapter.getSettings().getTextSize() > 0) {
            maxWidth = bookChapter.getSettings().getTextSize();
        }
        double widthRatio = (double) maxWidth / rootWidth;
        return (int) (document.getFontSize() * widthRatio);
    }

    /**
     * Styles for the book and chapter pop-up menus, which start hidden, and for their entries.
     */
    public void appendMenuCss(StringBuilder builder) {
        appendLine(builder, "#book-menu {");
        appendLine(builder, "    position: absolute;");
        appendLine(builder, "    visibility: hidden;");
        appendLine(builder, "    overflow: auto;");
        appendLine(builder, "    border: 1px solid #D0D0D0;");
        appendLine(builder, "    background-color: #F9F9F9;");
        appendLine(builder, "    padding: 5px;");
        appendLine(builder, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    z-index: 999;");
        appendLine(builder, "}");
        appendLine(builder, "#chapter-menu {");
        appendLine(builder, "    position: absolute;");
        appendLine(builder, "    visibility: hidden;");
        appendLine(builder, "    overflow: auto;");
        appendLine(builder, "    border: 1px solid #D0D0D0;");
        appendLine(builder, "    background-color: #F9F9F9;");
        appendLine(builder, "    padding: 5px;");
        appendLine(builder, "    -webkit-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    -moz-box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    box-shadow: 2px 2px 5px 0px #e0e0e0;");
        appendLine(builder, "    z-index: 999;");
        appendLine(builder, "}");
        appendLine(builder, ".book-menu-item {");
        appendLine(builder, "    color: black;");
        appendLine(builder, "    padding-left: 6px;");
        appendLine(builder, "    padding-right: 6px;");
        appendLine(builder, "    padding-top: 4px;");
        appendLine(builder, "    padding-bottom: 4px;");
        appendLine(builder, "}");
        appendLine(builder, ".book-menu-item a {");
        appendLine(builder, "    text-decoration:none;");
        appendLine(builder, "    color: inherit;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    display: block;");
        appendLine(builder, "}");
        appendLine(builder, ".book-menu-item:hover {");
        appendLine(builder, "    background-color: #EEEEEE;");
        appendLine(builder, "    cursor: pointer;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-table {");
        appendLine(builder, "    table-layout: fixed;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    border: none;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-menu-cell {");
        appendLine(builder, "    padding-left: 2px;");
        appendLine(builder, "    padding-right: 2px;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-menu-item {");
        appendLine(builder, "    text-align: center;");
        appendLine(builder, "    color: black;");
        appendLine(builder, "    background-color: #EEEEEE;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    display: block;");
        appendLine(builder, "    border: 1px solid #E0E0E0;");
        appendLine(builder, "    padding: 6px 0px 6px 0px;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-menu-item a {");
        appendLine(builder, "    text-decoration:none;");
        appendLine(builder, "    color: inherit;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    display: block;");
        appendLine(builder, "}");
        appendLine(builder, ".chapter-menu-item:hover {");
        appendLine(builder, "    background-color: #DDDDDD;");
        appendLine(builder, "    cursor: pointer;");
        appendLine(builder, "}");
        appendLine(builder, ".intro-menu-item {");
        appendLine(builder, "    color: black;");
        appendLine(builder, "    background-color: #EEEEEE;");
        appendLine(builder, "    text-align: center;");
        appendLine(builder, "    border: 1px solid #E0E0E0;");
        appendLine(builder, "    padding: 4px 6px 4px 6px;");
        appendLine(builder, "    margin: 2px 2px 2px 4px;");
        appendLine(builder, "}");
        appendLine(builder, ".intro-menu-item a {");
        appendLine(builder, "    text-decoration:none;");
        appendLine(builder, "    color: inherit;");
        appendLine(builder, "    width: 100%;");
        appendLine(builder, "    display: block;");
        appendLine(builder, "}");
        appendLine(builder, ".intro-menu-item:hover {");
        appendLine(builder, "    background-color: #DDDDDD;");
        appendLine(builder, "    cursor: pointer;");
        appendLine(builder, "}");
    }

    /**
     * Binds the reader and its settings; the cached patterns are dropped, since the book letters
     * may differ.
     */
    public void attachBook(ScriptureReader book) {
        this.book = book;
        document = book.getSettings();
        clearPatterns();
    }

    /**
     * Emits onClickText: a click walks up to selectable text or a link, and on text asks the app
     * to select or deselect the verse by navigating to SELECT- or DESELECT- plus its id.
     */
    protected void appendClickScript(StringBuilder builder) {
        appendLine(builder, "function onClickText(e) {");
        appendLine(builder, "    var target = e.target;");
        appendLine(builder, "");
        appendLine(builder, "    while (!isSelectableText(target) && !isClickable(target)) {");
        appendLine(builder, "        target = target.parentNode;");
        appendLine(builder, "    }");
        appendLine(builder, "");
        appendLine(builder, "    if (isSelectableText(target)) {");
        appendLine(builder, "        var id = removeIdSuffixes(target.id);");
        appendLine(builder, "");
        appendLine(builder, "        if (target.className.indexOf('selected') < 0) {");
        appendLine(builder, "            window.location.href = 'SELECT-' + id;");
        appendLine(builder, "        }");
        appendLine(builder, "        else {");
        appendLine(builder, "            window.location.href = 'DESELECT-' + id;");
        appendLine(builder, "        }");
        appendLine(builder, "    }");
        appendLine(builder, "}");
        appendLine(builder, "");
    }

    public List getSections() {
        return pageList;
    }

    /**
     * Emits JavaScript that turns off the context menu and reports a non-empty selection to the
     * app as TEXT-SELECTED- plus its rounded left and top position.
     */
    protected void appendSelectionScript(StringBuilder builder) {
        appendLine(builder, "document.addEventListener('contextmenu', function(e) { e.preventDefault(); });");
        appendLine(builder, "document.addEventListener('selectionchange', function() {");
        appendLine(builder, "   var sel = window.getSelection();");
        appendLine(builder, "   if (sel.rangeCount > 0) {");
        appendLine(builder, "      var range = sel.getRangeAt(0);");
        appendLine(builder, "      var rect = range.getBoundingClientRect();");
        appendLine(builder, "      var selectedText = sel.toString();");
        appendLine(builder, "      if (selectedText.length > 0) {");
        appendLine(builder, "          window.location.href = 'TEXT-SELECTED-' + Math.round(rect.left) + ',' + Math.round(rect.top);");
        appendLine(builder, "      }");
        appendLine(builder, "   }");
        appendLine(builder, "});");
    }

    /**
     * Renders a page that is given as HTML: image sources are resolved and book CSS is inlined,
     * the styles and scripts go before </head>, book scripts are inlined, picture-story pages get
     * their image, and browser pages get the toolbar wrapper.
     */
    public String renderWithStylesheet(Bible book, Publication chapter, Chapter element, String content) {
        OutputFormat format = this.outputType;
        boolean isHTML = format == OutputFormat.HTML;
        boolean isEPUB = format == OutputFormat.EPUB;
        content = rewriteImageSources(book, chapter, content);
        content = inlineStylesheets(content, chapter);
        StringBuilder scriptBuilder = new StringBuilder();
        if (isInteractive()) {
            scriptBuilder.append("<style>");
            scriptBuilder.append(HtmlRenderer.NEWLINE);
            appendStyles(scriptBuilder, book, chapter);
            scriptBuilder.append("</style>");
            scriptBuilder.append(HtmlRenderer.NEWLINE);
        } else {
            String styleName = stylesheetName;
            if (isTimestampCss()) {
                styleName += "?t=" + System.currentTimeMillis();
            }
            scriptBuilder.append("<link rel=\"stylesheet\" href=\"");
            scriptBuilder.append(styleName);
            scriptBuilder.append("\" type=\"text/css\" />");
            scriptBuilder.append(HtmlRenderer.NEWLINE);
        }
        if (isHTML) {
            writeScriptLinks(scriptBuilder);
        }
        writeScripts(scriptBuilder, book, chapter, element);
        String headHtml = scriptBuilder.append("</head>").toString();
        // String.replaceFirst reads its replacement as a regex replacement, so every "$" and "\" in
        // the generated head is escaped to stay literal rather than act as a group reference. Only the
        // first "</head>" receives the styles and scripts, and content without one gets none of
        // them.
        String docHtml = content.replaceFirst("</head>", Matcher.quoteReplacement(headHtml));
        docHtml = inlineScripts(docHtml, chapter);
        if ((isHTML || isEPUB) && chapter.isPictureStoryMode() && element != null && element.hasImage()) {
            docHtml = injectAfterBody(docHtml, "<div align=\"center\"><img src=\"" + resolveResource(element.getImage(), book, chapter) + "\" /></div>");
        }
        if (isHTML) {
            docHtml = wrapBodyContent(docHtml, chapter, element);
        }
        return docHtml;
    }

    /**
     * Starts a new document; writeHtmlOpen opens it.
     */
    protected void beginDocument() {
        lastPosition = false;
        writeHtmlOpen();
    }

    /**
     * Expands the inline commands of one run of text. A literal "<" is escaped first, so only
     * markup made here is live; then footnotes, cross references, \xt links, glossary words,
     * jumps, ruby and red-letter spans are handled, then formatText, then chords for ChordPro.
     */
    public String expandInlineMacros(Bible book, Publication chapter, String text, StyleContext parentContext, VerseRequest req) {
        text = text.replace("<", "&lt;");
        if (text.contains("\\")) {
            if (text.contains("\\f ") || text.contains("\\ef ")) {
                text = replaceFootnotes(text, chapter, parentContext);
            }
            if (text.contains("\\x ") || text.contains("\\ex ")) {
                text = replaceCrossrefs(text, chapter, parentContext);
            }
            if (text.contains("\\xt") || text.contains("\\+xt")) {
                text = renderLinksInText(text, parentContext, book, chapter);
            }
            if (text.contains("\\w") || text.contains("\\+w")) {
                text = linkGlossaryTerms(book, text, parentContext);
            }
            if (text.contains("\\jmp") || text.contains("\\+jmp")) {
                text = expandJumpLinks(book, text, parentContext);
            }
            if (text.contains("\\rb") || text.contains("\\+rb")) {
                text = applyRubyGloss(text);
            }
            if (text.contains("\\rq") || text.contains("\\+rq")) {
                text = expandRedLetterSpans(book, chapter, text, parentContext);
            }
        }
        text = formatText(text, parentContext, req);
        if (isChordPro(chapter) && text.contains("[") && text.contains("]")) {
            text = formatChords(text);
        }
        return text;
    }

    /**
     * Renders a chapter page. Pages given as HTML go through renderWithStylesheet. Otherwise the
     * body is rendered before the head, because the head's scripts need the notes the body
     * registers; in the app the body is cached in the page's style context and reused.
     */
    public String renderChapter(Bible book, Publication chapter, Chapter page) {
        // The display settings in force now (the reader may have changed them since the last page)
        loadDisplayFlags();
        currentBible = book;
        currentBook2 = book;
        currentBook = chapter;
        String label = getLabelText(book, chapter);
        setLanguage(label);
        emptySection = page != null && !page.hasText();
        if (page != null && page.isHtmlOnly()) {
            String elemData = page.getHtml();
            return renderWithStylesheet(book, chapter, page, elemData);
        }
        beginDocument();
        if (page != null) {
            String pageText = page.getStyleContext().getCachedHtml();
            if (pageText == null) {
                pageText = renderBody(book, chapter, page);
                if (isApp()) {
                    page.getStyleContext().setCachedHtml(pageText);
                }
            }
            writeHead(book, chapter, page);
            writeLine(pageText);
        }
        writeHtmlClose();
        return getOutput();
    }

    /**
     * Renders the introduction page, body first for the same reason as renderChapter.
     */
    public String renderIntro(Bible book, Publication chapter) {
        currentBible = book;
        currentBook2 = book;
        currentBook = chapter;
        beginDocument();
        String elemText = renderDefault(book, chapter);
        writeHead(book, chapter, chapter.getIntroduction());
        writeLine(elemText);
        writeHtmlClose();
        return getOutput();
    }

    public boolean isTimestampCss() {
        return timestampCss;
    }

    public void setAnchors(List anchors) {
        this.anchors = anchors;
    }

    /**
     * Looks the name up in the context of the current collection and book.
     */
    public String findAnchor(String friendlyName) {
        return findAnchorIn(friendlyName, currentBible, currentBook);
    }

    /**
     * Compares the normalized name, with and without the book's reference prefix,
     * case-insensitively against each normalized anchor; the first match is resolved as an image
     * path. A null list or empty name gives null.
     */
    public String findAnchorIn(String friendlyName, Bible book, Publication contextPage) {
        String matchedAnchor = null;
        if (anchors != null && StringUtils.isNotEmpty(friendlyName)) {
            String normalizedAnchor;
            String normalizedName = StringUtils.normalize(friendlyName);
            String nestedName = ScriptureReader.referencePrefix(book, contextPage) + normalizedName;
            Iterator searchItr = anchors.iterator();
            while (matchedAnchor == null && searchItr.hasNext()) {
                normalizedAnchor = (String) searchItr.next();
                String tmpName = StringUtils.normalize(normalizedAnchor);
                if (tmpName.equalsIgnoreCase(nestedName) || tmpName.equalsIgnoreCase(normalizedName)) {
                    matchedAnchor = normalizedAnchor;
                }
            }
            if (matchedAnchor != null) {
                matchedAnchor = resolveImagePath(matchedAnchor);
            }
        }
        return matchedAnchor;
    }


  public String getAuthorHtml() {
    return authorText;
  }


  public String getCopyrightHtml() {
    return copyrightText;
  }


    /**
     * The footnote caller for this note, from the footnote caller settings.
     */
    private String applyCallerSymbol(String noteText)
    {
        return callerSymbol(noteText, footnoteMode, currentVerseText, footnoteMarkers);
    }


	/**
	 * Picks the caller by mode: ABC uses letters in turn (index 0 gives "a", 27 gives "b");
	 * CUSTOM_SYMBOL uses the symbol; CUSTOM_SEQUENCE rotates through the list; the default mode
	 * keeps the note's own caller, except "+", which becomes the next letter.
	 */
	private String callerSymbol(String defaultSymbol, TextFormat xrefMode, String crossRefSymbol, List crossRefMarkers) {
		String out = defaultSymbol;
		
		if (xrefMode == null) {
			xrefMode = TextFormat.DEFAULT;
		}
		
		switch (xrefMode) {
		case ABC:
			out = Character.toString((char)(97 + (rotationIndex % 26)));
			rotationIndex++;
			break;
		
		case CUSTOM_SYMBOL:
			out = crossRefSymbol;
			break;
			
		case CUSTOM_SEQUENCE:
			out = nextRotatedItem(crossRefMarkers);
			break;			
			
		default:
			if (out.equals("+")) {
				out = Character.toString((char)(97 + (rotationIndex % 26)));
				rotationIndex++;				
			}
			
			break;	
		}
		
		return out;
	}


	/**
	 * Rotates through the items: with "*" and "†" and index 3 it gives "†". An empty or null list
	 * gives "".
	 */
	private String nextRotatedItem(final List items) {
		if (items != null && !items.isEmpty()) {
			int itemCount = items.size();
			String item = (String) items.get(this.rotationIndex % itemCount);
			++this.rotationIndex;
			return item;
		} else {
			return "";
		}
	}


	/**
	 * Cross reference pieces: an \x... marker, optionally closed with *, and the text up to the
	 * next \x marker or the end.
	 */
	private Pattern getCrossRefPattern() {
		if (this.crossRefPattern == null) {
			this.crossRefPattern = this.compileLinkPattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
		}

		return this.crossRefPattern;
	}

    /**
     * Starts the text of a note of another (or no) book collection: a pending line break is
     * dropped and the quote characters become those of the note's collection.
     */
    private void pendingBreakReset(Bible bible, Publication publication)
    {
        pendingBreak = true;
        setQuoteChars(bible);
    }

    /**
     * Writes a page whose text is given as USFM (e.g. a book's introduction); without text of
     * its own the page's items are written.
     */
    private void writeChapterBody(String content, Bible bible, Publication publication, Chapter chapter, StringBuilder strBuf, StyleContext styleContext)
    {
        ParagraphState state;

        if (StringUtils.isNotEmpty(content))
        {
            state = ParagraphState.of(UsfmReader.tokenize(content));
            state.addMarker("Chapter");
        }
        else
        {
            state = chapter.getParagraphState();
        }

        renderSection(state, bible, publication, chapter, strBuf, styleContext);
    }

    /**
     * The CSS class of a paragraph marker: the marker itself, the level-1 form of a numbered
     * marker without its number ("q1" gives "q").
     */
    private String mapParagraphStyle(String style)
    {
        return getBookDisplayName(style);
    }

    /**
     * Opens the box of explanatory text (introduction paragraphs of a study Bible), once per
     * page.
     */
    private void writeResourceBlockNotes(StringBuilder builder, VerseRequest request, String title, boolean collapsible, String type)
    {
        appendResourceBlock(builder, request, title, collapsible, type);
        request.setNotesBlockWritten(true);
    }

    /**
     * Opens a block of resource text (a sidebar, explanatory text, study notes): its block div,
     * for a collapsible block a button with the label and the collapsible div, then the content
     * div. appendIndent closes them.
     */
    private void appendResourceBlock(StringBuilder builder, VerseRequest request, String label, boolean collapsible, String type)
    {
        builder.append(HtmlRenderer.NEWLINE);
        builder.append(openDiv(type + "-block"));

        if (collapsible)
        {
            builder.append("<button class=\"collapsible-button " + type + "-collapsible-button\">" + label + "</button>");
            builder.append(openDiv("collapsible-element"));
            addCollapsibleScript = true;
        }
        else if (StringUtils.isNotEmpty(label))
        {
            builder.append(buildDivContent(type + "-title", label));
        }

        builder.append(openDiv(type + "-content"));
        request.setHidden(true);
    }

    /**
     * A setting of the book collection being written, else of the app.
     */
    private String getSettingValue(String name, String defaultValue)
    {
        if (currentBook2 != null && currentBook2.getCatalog().has(name))
            return currentBook2.getCatalog().getString(name, defaultValue);

        return getSetting(name, defaultValue);
    }

    private boolean isSettingEnabled(String name)
    {
        return hasFeature(name);
    }

    /**
     * Text of these kinds belongs to a passage copied or shared from a verse; headings, titles
     * and hidden lines do not.
     */
    private boolean allowsVerseSplit(EnumSet styles)
    {
        return !styles.contains(ParagraphStyle.SECTION_HEADING) && !styles.contains(ParagraphStyle.MAJOR_TITLE) && !styles.contains(ParagraphStyle.INVISIBLE);
    }

    /** Starts a page: the state of the previous page is dropped. */
    private void finishRender(StyleContext context)
    {
        reset(context);
    }

    /** The renderer's state of the page being written. */
    private void resetState()
    {
        rotationIndex = 0;
        lastSectionType = "";
        audioRefs = null;
        endMarkup = null;
    }

    private void appendTextDivEnd(StringBuilder builder)
    {
        appendCloseDiv(builder);
    }

    /**
     * The glossary words ("\w word|entry\w*") of the text: with glossary links shown, each word
     * in a span of the glossary class; otherwise the word alone.
     */
    private String linkGlossaryTerms(Bible bible, String text, StyleContext context)
    {
        if (!inlineFootnotes)
            return replaceWordCommands(text);

        Matcher matcher = getWordPattern().matcher(text);
        StringBuffer buffer = new StringBuffer(text.length());

        while (matcher.find())
        {
            String word = matcher.group(3) != null ? matcher.group(3) : "";
            // An explicit lemma ("\w word|lemma\w*") names the entry over the word itself.
            TagAttributes attributes = new TagAttributes(matcher.group(5), "lemma");
            // The entry is looked up by lemma when given, else by the word; in the app a found
            // entry becomes a "G-" link holding the collection's index and the entry.
            int entry = (bible != null) ? bible.findGlossaryEntry(attributes.has("lemma") ? attributes.get("lemma") : word) : -1;
            if (entry >= 0 && outputType == OutputFormat.APP)
                word = "<a href=\"G-" + book.getBibles().indexOf(bible) + "-" + entry + "\">" + word + "</a>";
            matcher.appendReplacement(buffer, Matcher.quoteReplacement(buildSpan("w", word)));
        }
        matcher.appendTail(buffer);

        return buffer.toString();
    }

    /** The caller shown for a cross reference, by the collection's caller type. */
    private String formatCrossrefCaller(String caller)
    {
        return callerSymbol(caller, crossRefMode, crossRefCallerSymbol, crossRefMarkers);
    }

    /**
     * Replaces each footnote ("\f + ...\f*", endnotes "\fe ...\fe*") of the line by its caller
     * link and keeps its text in the style context; with footnotes hidden they are removed.
     */
    private String replaceFootnotes(String text, Publication publication, StyleContext styleContext)
    {
        if (!cacheEnabled)
            return replaceFontCommands(text);

        Matcher matcher = getFontPattern().matcher(text);
        StringBuffer result = new StringBuffer(text.length());

        while (matcher.find())
        {
            String content = "";
            // Group 1 is an optional keyword before the note, group 4 "f" or "ef", group 5 the
            // caller and group 6 the note's text.
            String prefix = (matcher.group(1) != null) ? matcher.group(1) : "";
            String callout = matcher.group(5).trim();

            // A "-" caller means no caller unless the collection turns such notes into automatic
            // callers, in which case it becomes "+".
            if (!callout.equals("-") || (currentBook2 != null && currentBook2.getCatalog().getBoolean("footnote-caller-no-caller-to-auto")))
            {
                if (callout.equals("-"))
                    callout = "+";

                String caller = applyCallerSymbol(callout);
                TextNode note = new TextNode(publication, matcher.group(6), caller);
                boolean endnote = matcher.group(4).equals("ef");
                // Endnotes and footnotes keep separate indexes, hence E- and F- links.
                int noteIndex = endnote ? styleContext.registerEndnote(note) : styleContext.registerFootnote(note);
                String link = (endnote ? "E-" : "F-") + noteIndex;

                switch (outputType)
                {
                    case APP:
                        content = buildSpan("footnote", "<a href=\"" + link + "\"><sup>" + caller + "</sup></a>");
                        break;
                    case HTML:
                        content = "<span class=\"footnote selectable\" id=\"" + link + "\"><sup>" + caller + "</sup></span>";
                        break;
                    case EPUB:
                        content = "<a epub:type=\"noteref\" href=\"#" + (endnote ? "e" : "f") + noteIndex + "\"><sup>" + caller + "</sup></a>";
                        break;
                    default:
                        break;
                }
            }

            matcher.appendReplacement(result, Matcher.quoteReplacement(prefix + content));
        }
        matcher.appendTail(result);

        return result.toString();
    }

    /** Inserts markup right after the body tag of a page. */
    private String injectAfterBody(String html, String markup)
    {
        Matcher matcher = compileLinkPattern("<body.*?>").matcher(html);

        if (matcher.find())
            return html.substring(0, matcher.end()) + markup + html.substring(matcher.end());

        return html;
    }

    /**
     * The declarations of a style with those of the collection and of the book over them; the
     * base may be missing.
     */
    private static CssStyle mergeStyles(CssStyle base, CssStyle collectionStyle, CssStyle bookStyle)
    {
        CssStyle first = base != null ? base : (collectionStyle != null ? collectionStyle : bookStyle);
        CssStyle merged = new CssStyle(first.getSelector());

        for (CssStyle style : new CssStyle[] { base, collectionStyle, bookStyle })
        {
            if (style != null)
            {
                for (StyleProperty property : style.getProperties())
                    merged.setProperty(property.getName(), property.getValue());
            }
        }

        return merged;
    }

    /**
     * Before a verse: a paragraph met before the first verse of the page is opened now.
     */
    private void endPendingParagraph(StringBuilder output, StyleContext context, VerseRequest request)
    {
        if (request.hasPendingParagraph())
        {
            output.append(request.getPendingParagraph());
            request.setPendingParagraph("");
            request.openParagraph();
        }
    }

    /** The illustration of that file name, null if the app has none. */
    private Artwork findIllustration(String fileName)
    {
        for (Artwork artwork : document.getIllustration())
        {
            if (artwork.getFileName().equals(fileName))
                return artwork;
        }
        return null;
    }


    /**
     * Links a chapter's verse list, such as "16-18". Matches are counted first so the trailing
     * text goes on the last link; the first link carries the book, chapter and separator, and
     * later ones only their verses, joined by the list separator and a space. Right-to-left text
     * gets a mark before the hyphen.
     */
    private String buildReferenceLinks(String languageCode, StyleContext style, LinkScanState references, Bible bible, String linkClass,
            String bookId, String bookName, String prefix, String suffix, String chapterText, int chapter, String verses)
    {
        Matcher matcher = getVerseRangePattern().matcher(verses);
        int count = 0;

        while(matcher.find())
        {
            count++;
        }

        matcher.reset();
        String result = "";
        boolean first = true;
        int index = 0;

        while(matcher.find())
        {
            String verse = matcher.group(1);
            String rangeEnd = matcher.group(2);
            boolean rtl = containsRtlMark(languageCode);

            if(rangeEnd != null)
            {
                if(rtl)
                {
                    // right-to-left mark before the range hyphen
                    verse = verse + "\u200f" + hyphen + rangeEnd;
                }
                else
                {
                    verse = verse + hyphen + rangeEnd;
                }
            }

            Reference reference = new Reference(bookId, chapter, verse);
            String link = buildCrossRefLink(bible, reference, style);
            references.addResult(reference);

            if(first)
            {
                String label = (bookName + chapterText).trim();

                if(StringUtils.isNotEmpty(verse))
                {
                    if(containsRtlMark(languageCode))
                    {
                        label = label + "\u200f";
                    }

                    if(StringUtils.isEmpty(chapterText))
                    {
                        label = (label + " " + verse).trim();
                    }
                    else
                    {
                        label = label + chapterSeparator + verse;
                    }
                }

                String text = prefix + label;

                if(index == count - 1)
                {
                    text = text + suffix;
                }

                result = formatLinkWithTitle(link, text, linkClass);
                first = false;
            }
            else
            {
                if(index == count - 1)
                {
                    verse = verse + suffix;
                }

                result = result + audioPath + " " + formatLinkWithTitle(link, verse, linkClass);
            }

            index++;
        }

        return result;
    }

    /** The character at that place is a quote, apostrophe or punctuation of a word. */
    private static boolean isQuoteAt(String text, int index, String apostrophes, String punctuation)
    {
        if (index < 0 || index >= text.length())
            return false;

        char c = text.charAt(index);
        return apostrophes.indexOf(c) >= 0 || punctuation.indexOf(c) >= 0;
    }

    /** The markup tag that starts at that place, e.g. "<span class=\"v\">". */
    private static String tagAt(String text, int index)
    {
        int end = text.indexOf('>', index);
        return end >= 0 ? text.substring(index, end + 1) : text.substring(index);
    }

    /** A file of the book (a style sheet or script of an HTML book) by name, null if none. */
    private static TextEntry findMarkerFile(Publication publication, String fileName)
    {
        for (Object item : publication.getMarkers())
        {
            TextEntry entry = (TextEntry) item;
            if (fileName.equals(entry.getChapterId()))
                return entry;
        }
        return null;
    }

    /** The glossary book of the collection, null if it has none. */
    private static Publication findGlossary(Bible bible)
    {
        for (Object item : bible.getPublications())
        {
            if (((Publication) item).isGlossary())
                return (Publication) item;
        }
        return null;
    }


	/**
	 * Verse range pattern: "16-18" gives groups "16" and "18", and a lone "16" gives "16" and
	 * null; a plain "-" separator also admits the non-breaking hyphen.
	 */
	private Pattern getVerseRangePattern() {
		if (this.chordPattern == null) {
			String separator = this.hyphen;
			String verseSep = separator.equals("-") ? separator + "\\u2011" : separator;
			this.chordPattern = this.compileLinkPattern("(\\d{1,3})(?:[\\u200f]?[" + verseSep + "](\\d{1,3}))?");
		}

		return this.chordPattern;
	}
}
