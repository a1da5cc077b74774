package app.booklist;

import app.model2.AudioFile;
import app.model2.Catalog;

import java.text.DecimalFormat;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.util.StringUtils;

import app.html.OutputFormat;
import app.html.StyleUtilsHolder;

import app.links.LinkScanState;
import app.publication.BookFormat;
import app.publication.Chapter;
import app.publication.ContentNode;
import app.publication.Publication;
import app.publication.ParseLevel;
import app.publication.Reference;
import search.SearchResults;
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
import app.rules.RuleList;
import app.render.RenderHint;
import app.render.RenderSettings;
import app.style.StyleRegistry;
import app.style.StyleAttributes;
import app.style.ParagraphStyle;
import app.style.StyleEntry;

public class ChapterHtmlRenderer extends MarkupProcessor
{
	/**
	 * Matches one bracketed chord such as "[G]", "[F#m7]", "[Bbsus4]", "[C/E]" or "[N.C.]". Group
	 * 1 holds the chord without its brackets.
	 */
	private static final Pattern CHORD_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");
	private static final Map bookNames = buildTagAliases();
	private ScriptureReader book;
	private int footnoteCount;
	private int audioStopMs;
	private AppSettings document;
	private BookPosition[] footerEntries;
	private StyleContext linkContext;
	private VerseCallback bookWriter;
	private RuleList illustrationSet;
	private boolean cacheEnabled;
	private boolean crossrefsEnabled;
	private boolean inlineStyles;
	private boolean hasScripts;
	private boolean inlineFootnotes;
	private boolean showExplanatoryTextBox;
	private boolean showAnnotations;
	private TextFormat footnoteMode;
	private TextFormat crossRefMode;
	private String currentVerseText;
	private String crossRefCallerSymbol;
	private List footnoteMarkers;
	private List crossRefMarkers;
	private String audioPhraseEndChars;
	private String chapterTitle;
	private String breakingChars;
	private String sectionTitle;
	private String chapterSeparator;
	private String chapterRangeSeparator;
	private String verseRangeSeparator;
	private String audioPath;
	private String bodyClass;
	private boolean crossRefTextUsed;
	private Publication currentBook;
	private Bible currentBook2;
	private Pattern crossRefPattern;
	private Pattern footnotePattern;
	private Pattern glossPattern;
	private Pattern linkPattern;
	private Pattern chordPattern;
	private Pattern chapterRangePattern;
	private Pattern titlePattern;
	private String chapterId;
	private boolean tableOpen;
	private boolean showNotes;
	private boolean showChapterNumbers;
	private boolean hasIntro;
	private boolean audioHighlight;
	private boolean showHeadings;
	private boolean showAnnotationsFlag;
	private List anchors;
	private int rotationIndex;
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
	private boolean showHeadersFlag;
	private boolean pendingBreak;
	private boolean annotated;
	private String backgroundColor;
	private boolean needsSpace;
	private boolean addCollapsibleScript;
	private final DecimalFormat decimalFormat;
	private final String apostrophes;
	private final String punctuation;

	/**
	 * attachBook and loadDisplayFlags run before decimalFormat, apostrophes and punctuation are
	 * assigned. Nothing they call may read those final fields, because at that point they are
	 * still null.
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

		// "#.##" keeps at most two decimals and drops trailing zeros. For example, 1500 becomes
		// "1.5" and 1234 becomes "1.23".
		decimalFormat = new DecimalFormat("#.##");
		apostrophes = ".-'\u2019";
		punctuation = ".,:-;";
		setQuoteChars(null);
	}

    private String applyFootnoteFont(TextNode textNode, StyleContext styleContext, Bible book_, VerseRequest bookRequest)
    {
        String str = expandFootnotes(textNode, styleContext, book_, getFootnotePattern(), "ft", bookRequest);

        return str;
    }

    private String langAttribute(Bible bible, Publication publication)
    {
        String language = getLabelText(bible, publication);

        if (StringUtils.isNotEmpty(language))
            return " lang=\"" + language + "\"";

        return "";
    }

    private boolean hasChordLines(Publication publication)
    {
        if (publication == null)
            return false;

        return publication.isKeywordIndexed();
    }

    /**
     * The text is a 1-based position in the notes list, so "3" replaces element 2. A position
     * beyond the list size leaves the list unchanged, but the label is cleared in both cases.
     */
    private void replaceVerseNumber(String text, VerseRequest bookRequest)
    {
        int index = StringUtils.parseInt(text);
        int number = StringUtils.parseInt(bookRequest.getLabel());
        List list_ = bookRequest.getNotes();

        // A position of 0 or less passes this check and makes set() throw, so callers must pass a
        // value of at least 1.
        if (list_.size() >= index)
        {
            list_.set(index - 1, number);
        }
        bookRequest.clearLabel();
    }

    /**
     * The order of the head's contents depends on the output type. EPUB gets no viewport line, APP
     * uses its own viewport writer, and HTML adds script links and, when annotated, a theme colour
     * and manifest links.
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
					writeLine("<meta name=\"theme-color\" content=\"" + book.getSettings().getValue("ui.pwa", "theme-color") + "\">");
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
			// With timestamping on, every render appends a different "?t=" value to the stylesheet
			// URL, so a cached copy of the stylesheet is never reused.
			String css_ = stylesheetName;
			writeLine("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + (isTimestampCss() ? (css_ + "?t=" + System.currentTimeMillis()) : css_) + "\" />");
		}

        if (showNotesEnabled())
			writeScripts(getOutputBuffer(), bible, publication, chapter);

		writeLine("</head>");
		writeLine("");
	}

    /**
     * Group 1 of the pattern is the marker key and group 2 is its text. A key ending in "*" is a
     * closing marker, and its text is rendered with defaultTag. The whole result is wrapped in one
     * "footnote-p" div.
     */
    private String expandFootnotes(ContentNode contentNode, StyleContext styleContext, Bible book_, Pattern pattern, String defaultTag, VerseRequest bookRequest)
    {
        String chapterSeparator_ = contentNode.getText();
        Matcher  matcher_ = pattern.matcher(chapterSeparator_);
        StringBuffer strBuf = new StringBuffer(chapterSeparator_.length());

        // This is reset on every call. It ends up true only if this note held at least one "xt"
        // cross-reference.
        crossRefTextUsed = false;

        // The current Bible is swapped for the duration of the expansion and put back before
        // returning. Nested rendering therefore sees the footnote's Bible.
        Bible savedBook_ = currentBook2;

        currentBook2 = book_;

        pendingBreakReset(book_, null);
        strBuf.append(openDiv("footnote-p"));

        String lastTag = "";

        while (matcher_.find())
        {
            String key_ = matcher_.group(1);
            String text = matcher_.group(2);

            if (key_.endsWith("*"))
            {
                key_ = defaultTag;
            }
            else
            {
                // A single leading space or no-break space after the marker only separates it from
                // the text, so it is dropped.
                if (text.startsWith(" ") || text.startsWith("\u00a0"))
                    text = text.substring(1);

                if (key_.equals("xt") || key_.equals("+xt"))
                {
                    // The cross-reference text is re-wrapped in its own markers so the extra
                    // pattern can match it as a link.
                    String xrefText = "\\xt " + text + "\\xt*";
                    String savedSeparator = chapterSeparator;

                    // The chapter separator is chosen from the cross-reference text and restored
                    // after all its links are rendered.
                    setChapterSeparator(getChapterVerseSeparator(xrefText, savedSeparator));

                    Matcher matcher2_ = getExtraPattern().matcher(xrefText);

                    StringBuffer strBuf2 = new StringBuffer(text.length());

                    while (matcher2_.find())
                    {
                        String linkText = matcher2_.group(2);
                        String attrs_ = matcher2_.group(3);
                        StyleAttributes map_ = new StyleAttributes(attrs_, "link-href");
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
                        // quoteReplacement is needed because the rendered HTML can contain "$" or
                        // "\", which appendReplacement would otherwise read as group references.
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
            // "fp" starts a new paragraph inside the same note. The current div is closed and a
            // new one opened, and the text keeps the style of the last non-"fp" marker. An "fp"
            // that comes before any other marker gets an empty style.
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

    /**
     * This is null-safe because && binds tighter than ||. A null publication is only passed to
     * isSongBook, never dereferenced here.
     */
    private boolean isChordPro(Publication publication)
    {
        return Publication.isSongBook(publication) || publication != null && publication.getPlatform() == BookFormat.CHORDPRO;
    }

    private String renderLinks(String text, String type, StyleContext styleContext)
    {
        linkContext = styleContext;
        return convertMarkdownLinks(text, type);
    }

    private void writeContent(Bible bible, Publication publication, StringBuilder strBuf)
    {
        Chapter chapter = publication.getSettings();
        writeChapterBody(chapter.getContent(), bible, publication, chapter, strBuf, chapter.getStyleContext());
    }

    /**
     * Locale.US keeps the digits ASCII before localizeNumber converts them for the publication's
     * script.
     */
    public static String formatVerseNumber(Bible bible, Publication publication, int num)
    {
        String numStr = String.format(Locale.US, "%d", num);

        return bible.localizeNumber(publication, numStr);
    }

    private String floatClass()
    {
        // Right-to-left text mirrors the layout, so floated items go to the left.
        if (hasRtlDirection())
            return "float-left";

        return "float-right";
    }

    private boolean hasChordsInLine(VerseRequest bookRequest)
    {
        String label_ = bookRequest.getLabel();

        if (!isChordPro(bookRequest.getChapter()))
            return false;

        // Both brackets must be present somewhere in the label. Their order and pairing are not
        // checked.
        if (!(label_.contains("[") && label_.contains("]")))
            return false;

        return true;
    }

    /**
     * The order of these two replacements matters. For example, "a // b" becomes "a b", but
     * running the second replacement first would leave "a  b" with two spaces.
     */
    private String stripDoubleSlash(String text)
    {
        text = text.replace(" // ", " ");
        text = text.replace(" //", " ");

        return text;
    }

    private void writeScripts(StringBuilder sb, Bible bookBible, Publication publication, Chapter chapter)
    {
        appendLine(sb, "");

        // If the chapter, its style context or its media info is missing, this is false.
        boolean hlsEnabled = chapter != null && (chapter.getStyleContext() != null ? (chapter.getStyleContext().getMediaInfo() != null ? chapter.getStyleContext().getMediaInfo().usesHls() : false) : false);

        // The HLS script is only added when illustrations include video streams or the chapter's
        // media uses HLS.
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

                    int bookIndex = getVerseIndex(bookBible, publication.getBookId());
					appendChapterScript(sb, bookBible, publication, bookIndex, bookBible.getLanguage().getCode());
                }
                break;
        }
        appendLine(sb, "");
        writeScriptClose(sb);
    }

    /**
     * DecimalFormat uses the default locale, which may write a decimal comma. For example, 1500 ms
     * becomes "1,5" and is normalised to "1.5" for the script.
     */
    private String formatSeconds(int stop)
    {
        String str = decimalFormat.format((double)stop / 1000.0);

        str = str.replace(',', '.');

        return str;
    }

    /**
     * A null state or an out-of-range index yields "", so callers can compare the result with
     * equals() without checks.
     */
    private String tokenText(ParagraphState paragraphState, int segmentNumber)
    {
        if (paragraphState != null && segmentNumber < paragraphState.size())
            return ((Segment) paragraphState.get(segmentNumber)).getTag();

        return "";
    }

    private boolean isWordChar(char c)
    {
        int type = Character.getType(c);
        // Combining marks count as word characters so that decomposed accented letters stay in one
        // word. Apostrophes and hyphens also keep contractions and compounds together.
        return Character.isLetterOrDigit(c) || type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK || c == '\'' || c == '\u2019' || c == '-';
    }

    private void writeParagraph(ParagraphState paragraphState, StringBuilder strBuf3, StyleContext styleContext, VerseRequest bookRequest, int index, String style, EnumSet styleSet, boolean publicationCond, RenderSettings hintSettings)
    {
        // Any deferred paragraph must be flushed before annotations and the new div are written,
        // or the output order would be wrong.
        endPendingParagraph(strBuf3, bookRequest);

        if (hasNoTextBeforeVerse(paragraphState, index))
            appendAnnotations(strBuf3, styleContext, bookRequest);

        endOpenBlock(strBuf3, bookRequest);
        String clsStr = mapParagraphStyle(style);

        if (styleSet.contains(ParagraphStyle.POETRY) || styleSet.contains(ParagraphStyle.LIST))
        {
			// Mark lines that are followed directly by a verse number
			if (hasIntro && bookRequest.isInVerse())
            {
				// In poetry and list styles, a line followed directly by a verse segment gets a
				// "-v" suffix. It gets "-vv" when that segment's text is longer than one
				// character.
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

			// The first paragraph of a chapter is always "m", which also drops any "-v" suffix set
			// above.
			if (bookRequest.isChapterStart())
				clsStr = "m";

            if (bookRequest.needsTopSpacing())
            {
				clsStr += " top-spacing";
                // Top spacing is used once by the first poetry or list paragraph. Any prose
                // paragraph turns it back on, so the next poetry block after prose is spaced
                // again.
                bookRequest.setTopSpacing(false);
            }
        }
        else
        {
			if (bookRequest.isChapterStart())
				clsStr = clsStr.equals("p") ? "m" : clsStr;

			bookRequest.setTopSpacing(true);
        }
        if (hasChordsInLine(bookRequest))
			clsStr += " chord-line";

		String divStr = StyleUtilsHolder.NEWLINE + openDiv(clsStr);

        // A div still open from the previous paragraph is closed on the request before the new one
        // is opened.
        if (bookRequest.hasOpenDiv())
        {
			bookRequest.append("</div>");
        }

        String cont_ = bookRequest.getPrefix() + divStr;

        paragraphClass = clsStr;

        if (bookRequest.isInVerse())
        {
            boolean isIntroductionTextBox = false;

            if (showExplanatoryTextBox)
            {
                if (!publicationCond && (style.equals("im") || style.equals("ip")))
                    isIntroductionTextBox = true;
            }

            // The notes block for introduction paragraphs is written at most once per request,
            // before the first such paragraph.
            if (isIntroductionTextBox && !bookRequest.isNotesBlockWritten())
            {
				endPendingParagraph(strBuf3, bookRequest);
				String title = showAnnotations ? StyleUtilsHolder.translate("Annotation_Notes") : "";
				writeResourceBlockNotes(strBuf3, bookRequest, title, showAnnotations, "study-bible");
            }
            strBuf3.append(cont_);
            bookRequest.openParagraph();

            if (bookRequest.getLayout() == Layout.DROP_CAP && !isIntroductionTextBox)
            {
				if (bookRequest.isChapterStart())
                {
                    appendDropCap(strBuf3, bookRequest);
                    // Clearing the text after use means the drop cap appears only in the chapter's
                    // first paragraph.
                    bookRequest.setDropCapText("");
                }
            }
            if (!StringUtils.isBlank(removeFigures(bookRequest.getLabel())))
            {
                if (bookRequest.isPhraseStart() || !paragraphState.isEmptyParagraph())
                {
                    String verse = bookRequest.getVerse();
                    String prefix = bookRequest.getVersePrefix();
					RenderHint renderHint = hintSettings.getHint(verse);

					if (bookRequest.getParseLevel() == ParseLevel.PHRASE_LEVEL)
                    {
						appendTextDiv(strBuf3, VerseWriter.withPhrase(prefix + verse, bookRequest.getPhraseIndex()), renderHint, bookRequest);
                    }
                    else
                    {
						// The part counter is advanced before use, so each non-phrase paragraph in
						// a verse gets its own "+N" identifier.
						bookRequest.incrementPart();

						appendTextDiv(strBuf3, prefix + verse + "+" + bookRequest.getPart(), renderHint, bookRequest);
					}
                }
            }

            bookRequest.setParagraphStarted(true);

            if (hasChordLines(bookRequest.getChapter()) && bookRequest.getLabel().contains("\\k"))
				addKeywordSegment(bookRequest.getKeywords(), bookRequest.getLabel(), paragraphState, index);
        }
        else
        {
			// Outside a verse, the opening is deferred and written later by endPendingParagraph.
			bookRequest.setPendingParagraph(cont_);
        }
    }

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
        String str = text.replace('~', ' ');
        return str;
    }

    private EnumSet parseStyles(String style)
    {
        EnumSet set = EnumSet.noneOf(ParagraphStyle.class);
        StyleEntry entry = getStyleMap().find(style);

        // An unregistered style starting with "p_" is treated as a plain paragraph. Any other
        // unregistered style is passed to stylesOf as null.
        if (entry == null && style.startsWith("p_"))
		{
			set.add(ParagraphStyle.PARAGRAPH);
            return set;
        }

        return StyleEntry.stylesOf(entry);
    }

    private boolean isHorizontalRule(String trimmed)
    {
        if (StringUtils.isNotEmpty(trimmed))
        {
            trimmed = trimmed.trim();

            // This needs three or more of one character after trimming. "---" and "***" qualify,
            // but "--" and "-*-" do not.
            if (trimmed.length() > 2)
                return StringUtils.consistsOf(trimmed, '-') || StringUtils.consistsOf(trimmed, '*') || StringUtils.consistsOf(trimmed, '_');
        }
        return false;
    }

    private String renderLinksInText(String text, StyleContext styleContext, Bible book_, Publication publication)
    {
        // With inline styles off, link markup is removed instead of rendered.
        if (!inlineStyles)
            return removeExtraBlocks(text);

		String savedSeparator = chapterSeparator;
		setChapterSeparator(getChapterVerseSeparator(text, savedSeparator));

        Matcher StyleMatcher = getExtraPattern().matcher(text);
        StringBuffer strBuf = new StringBuffer(text.length());

        while (StyleMatcher.find())
        {
            String linkText = StyleMatcher.group(2);
            String styleValStr = StyleMatcher.group(3);
            StyleAttributes map_ = new StyleAttributes(styleValStr, "link-href");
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

    private String formatText(String text, StyleContext styleContext, VerseRequest request)
    {
        // Links are rendered before figures and verse macros are expanded, so the bracket syntax
        // is handled before any backslash markup is rewritten.
        boolean hasTestLinks = text.contains("[");

        if (hasTestLinks)
			text = renderLinks(text, "text", styleContext);

        if (text.contains("\\fig"))
            text = expandFigures(text, styleContext, request);

        String unicodeStr = text.contains("\\") ? expandVerseMacros(text) : text;

		// Both "~" and existing U+00A0 characters are normalised to the configured no-break space.
		unicodeStr = unicodeStr.replace("~", nonBreakingSpace);
		unicodeStr = unicodeStr.replace("\u00a0", nonBreakingSpace);

        if (showAnnotationsFlag && unicodeStr.contains("\u200b"))
            unicodeStr = unicodeStr.replace("\u200b", "<wbr>");

        // Spaces inside guillemets and before "?" and "!" become no-break spaces. This keeps
        // punctuation from wrapping onto a line of its own.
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

    private boolean shouldShowImages(Publication publication)
    {
        String value;

        value = getSettingValue("display-images-in-bible-text", ImageDisplay.NORMAL.getValue());

        ImageDisplay imageDisplay_ = ImageDisplay.fromValue(value);

        boolean supportedBook_ = Publication.isSupportedBook(publication);

        // Images are hidden only when the book is supported and the setting is HIDDEN. Unsupported
        // books always show images.
        if (!supportedBook_ || imageDisplay_ != ImageDisplay.HIDDEN)
            return true;

        return false;
    }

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

            // If there is no gloss attribute, the match is replaced by its base text alone,
            // without ruby markup.
            StyleAttributes map_ = new StyleAttributes(matcher_.group(5), "gloss");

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

    private void writeFadeScript(StringBuilder sb)
    {
        appendLine(sb, "function fade(element, startcolor, endcolor, finalcolor, time_elapsed) {");
        appendLine(sb, "");
        // The timer fires every 50 ms, so 1000 ms gives 20 steps. The final colour is set exactly
        // at the end so rounding leftovers are not shown.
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
        // If there is no section or no audio, this returns "". When a section has several files,
        // only the first one is used.
        SearchResults section_ = publication.getSectionFor(chapter);

        if (section_ != null && section_.hasAudio())
        {
            String url_;

            if (section_.hasMultipleFiles())
                url_ = ((AudioFile) section_.getAudioFiles().get(0)).getPath();
            else
                url_ = section_.getAudioFile().getPath();

            Catalog catalog_ = book.getProject().getExportSettings();

            // With the "path" type, only the file name is kept and it is placed under the
            // configured folder.
            if (catalog_.getString("export-html-audio-path-type").equals("path"))
                return catalog_.getString("export-html-audio-path") + "/" + StringUtils.fileName(url_);

            // A bare file name is resolved against the audio folder
            if (!url_.contains("\\") && !url_.contains("/") && StringUtils.isNotEmpty(getChapterId()))
                url_ = getChapterId() + "/" + url_;

            // Backslashes become forward slashes so the result is a valid file URL.
            url_ = url_.replace('\\', '/');

            return "file://" + url_;
        }
        return "";
    }

    /**
     * The reference is mapped into the default versification and then into the versification of
     * verseRef's publication. This returns null when neither publication has a text index.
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

    private String renderLinkTargets(String text, StyleContext styleContext, Bible book_, Publication publication, String anchorVal)
    {
        // Text that already contains a Markdown link is returned unchanged, so links are never
        // wrapped twice.
        if (!inlineStyles || styleContext == null || containsMarkdownLink(text))
            return text;

		String previousSeparator = chapterSeparator;
		setChapterSeparator(getChapterVerseSeparator(text, previousSeparator));

		Pattern pattern_ = getWordPattern(book_);

        LinkScanState scanState = new LinkScanState();
        scanState.setCollecting(true);

		String ret = replaceReferences(pattern_, text, styleContext, scanState, book_, publication, anchorVal);

       // The second pass only runs when the first pass collected links.
       if (scanState.hasLinks())
			ret = replaceLinkTerms(styleContext, book_, publication, anchorVal, ret, scanState);

		// The caller's chapter separator is restored, so nested calls do not leak a separator
		// chosen for this text.
		setChapterSeparator(previousSeparator);

		return ret;
	}
}
