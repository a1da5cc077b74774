/*
 * Turns publication content into HTML pages and plain passage text, covering chapters,
 * introductions, glossary entries, resources, footnote and cross-reference popups, and an about
 * page. The page methods start a document with beginDocument, write the head and body through the
 * inherited write helpers, and return getOutput. renderChapter and renderIntro record the current
 * Bible and publication in fields that findAnchor, renderCrossRef and renderFootnote later read.
 * The plain-text methods walk a page's verse segments filtered by verse number and pass the joined
 * text through applySmartQuotes, and buildPageRanges compresses the chosen verses into a citation.
 * The book and document fields are set only by attachBook, so it must run before any method that
 * reads them.
 */
package app.booklist;

import app.html.HtmlRenderer;
import app.html.OutputFormat;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.GlossaryEntry;
import app.publication.ParagraphState;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ResourceNode;
import app.publication.ScriptureReader;
import app.publication.StyleContext;
import app.publication.TextNode;
import app.publication.VerseSegment;
import app.resource.ResourceItem;
import app.style.ElementType;
import app.style.StyleMap;
import app.style.StyleParser;
import app.theme.AppSettings;
import app.util.StringUtils;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import search.SearchResults;
import search.SearchTerm;
import search.SearchTermList;

/**
 * Builds on MarkupProcessor, whose output buffer, write helpers, output format and style helpers
 * these methods share, so each render call overwrites the output left by the previous one.
 */
public class ChapterHtmlRenderer extends MarkupProcessor {
    /**
     * Reader that supplies the style map, reference formatting and the first book's width;
     * assigned only by attachBook.
     */
    private ScriptureReader book;
    /**
     * Settings taken from the reader in attachBook. Its font size is scaled briefly by
     * renderResource and renderPageLink and feeds computeImageWidth.
     */
    private AppSettings document;
    private StyleContext linkContext;
    private VerseCallback bookWriter;
    private boolean cacheEnabled;
    private boolean hasScripts;
    private List footnoteMarkers;
    private List crossRefMarkers;
    private String chapterSeparator;
    private String chapterRangeSeparator;
    /**
     * Publication from the last renderChapter or renderIntro call, null before either has run;
     * findAnchor and the popup renderers read it.
     */
    private Publication currentBook = null;
    /**
     * Bible from the last renderChapter or renderIntro call, null before either has run;
     * findAnchor reads it.
     */
    private Bible currentBible = null;
    private Pattern linkPattern = null;
    private Pattern crossRefPattern = null;
    /**
     * Anchor names searched by findAnchorIn; while null, no name matches.
     */
    private List anchors = null;
    /**
     * href written into the stylesheet link when output is not interactive.
     */
    private String stylesheetName = "stylesheet.css";
    private List pageList = null;
    /**
     * Set by renderChapter to whether the page's segments have no content, and false when the page
     * is null.
     */
    private boolean emptySection = false;
    private boolean rightToLeft;
    private boolean annotated;
    private String baseUrl;
    private boolean timestampCss;
    /**
     * Cleared by beginDocument so that each new document starts with it false.
     */
    private boolean lastPosition;

    /**
     * Creates one request tied to the current publication and passes that same request to both the
     * text rendering and the "crossref" page wrapper.
     */
    public String renderCrossRef(Bible book, ResourceNode grpNode, StyleContext parentContext) {
        VerseRequest req = new VerseRequest(book, currentBook, null);
        String elemHtml = renderXtText(grpNode, parentContext, book, req);
        return buildPageHtml(book, grpNode, elemHtml, "crossref", parentContext, req);
    }

    /**
     * Same flow as renderCrossRef, but applies the footnote font to the node and wraps the result
     * as a "footnote" page.
     */
    public String renderFootnote(Bible book, TextNode fnNode, StyleContext parentContext) {
        VerseRequest req = new VerseRequest(book, currentBook, null);
        String elemHtml = applyFootnoteFont(fnNode, parentContext, book, req);
        return buildPageHtml(book, fnNode, elemHtml, "footnote", parentContext, req);
    }

    /**
     * Unlike renderFootnote, this uses the caller's request and passes the text through
     * renderSegment rather than building a whole page.
     */
    public String renderFootnoteLink(Bible book, TextNode fnNode, StyleContext parentContext, VerseRequest req) {
        String elemHtml = applyFootnoteFont(fnNode, parentContext, book, req);
        elemHtml = renderSegment(book, fnNode, parentContext, elemHtml, req);
        return elemHtml;
    }

    /**
     * Rewrites links with the "about-" prefix, links image files, and then emits one element per
     * input line. The html head and body wrapper are written only when the output type is not
     * PARTIAL_HTML, so partial output holds just the line elements.
     */
    public String renderAboutPage(String aboutPageBody, StyleContext parentContext) {
        new VerseRequest();
        aboutPageBody = renderLinks(aboutPageBody, "about-", parentContext);
        String linkedImageFiles = linkImageFiles(aboutPageBody);
        // The split accepts any run of carriage returns before each newline, so "a\r\nb" gives
        // ["a", "b"] with no stray "\r" left on the first line.
        String[] lines = linkedImageFiles.split("[\r]*\n");
        if (getOutputType() != OutputFormat.PARTIAL_HTML) {
            beginDocument();
            initDefaultBook();
            writeLine("<body class=\"about\">");
        }
        for (String line : lines) {
            if (StringUtils.isEmpty(line)) {
                // An empty line becomes a half-height spacer rather than being dropped, which
                // keeps blank-line spacing in the rendered page.
                writeLine("<div style='line-height:50%'>" + nonBreakingSpace + "</div>");
            } else if (isHorizontalRule(line)) {
                writeLine("<hr/>");
            } else {
                writeLine(buildDivContent("", line));
            }
        }
        if (getOutputType() != OutputFormat.PARTIAL_HTML) {
            writeBodyClose();
            writeHtmlClose();
        }
        return getOutput();
    }

    /**
     * Collects the segments of the referenced verse range into a ParagraphState and joins the
     * plain text of each segment whose style types pass allowsVerseSplit. Returns "" when either
     * the publication or the chapter cannot be found.
     */
    public String renderElementText(Bible book, Reference ref) {
        ParagraphState state = new ParagraphState();
        StyleMap styleMap = this.book.getSettings().getStyleMap();
        Publication pub = book.findPublication(ref.getBookId());
        Chapter chap = pub != null ? pub.findPage(ref.getChapterId()) : null;
        if (chap != null) {
            chap.collectSegments(state, styleMap, ref.getFromVerse(), ref.getToVerse());
            StringBuilder passageText = new StringBuilder();
            Iterator iter = state.iterator();
            while (iter.hasNext()) {
                VerseSegment segment = (VerseSegment) iter.next();
                // The space is appended before the style check runs, so a segment that
                // allowsVerseSplit rejects still adds a separator once text exists.
                if (passageText.length() > 0) {
                    passageText.append(" ");
                }
                EnumSet segStyles = StyleParser.parseTypes(styleMap.getStyle(segment.getMarker()));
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
     * Protects nested commands first and then rewrites each command match into HTML. Group 2 of
     * the match is the command name and group 3 is its content. A pass whose output still contains
     * matches is scanned again, so nested commands expand from the inside out.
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
            // Uses StringBuffer because Matcher.appendReplacement and appendTail take one in their
            // original overloads.
            StringBuffer buf = new StringBuffer(currentText.length());
            while (m.find()) {
                replaced = true;
                String cmd = m.group(2);
                String replacement;
                if (cmd.equals("vp")) {
                    replacement = formatSpan("v", m.group(3));
                } else if (cmd.equals("fv")) {
                    replacement = formatSpan("fv", m.group(3));
                } else if (cmd.equals("va")) {
                    // A "va" command keeps its content inside parentheses, so content "3" becomes
                    // the span for "(3)".
                    replacement = formatSpan("va", "(" + m.group(3) + ")");
                } else if (cmd.equals("sup")) {
                    replacement = "<sup>" + m.group(3) + "</sup>";
                } else {
                    replacement = formatSpan(cmd, m.group(3));
                }
                // Quoting keeps any "$" or "\" in the generated HTML literal instead of letting
                // them be read as group references.
                m.appendReplacement(buf, Matcher.quoteReplacement(replacement));
            }
            m.appendTail(buf);
            currentText = buf.toString();
        } while (replaced);
        return currentText;
    }

    /**
     * Swaps in a chapter separator derived from the verse text, collects citation matches into
     * SearchResults, and puts the saved separator back before returning. Without highlights, the
     * raw results are returned unchanged. With resolveHighlights, each alternative for each sorted
     * highlight adds a Reference built from the verse text with that highlight replaced. Otherwise
     * the result list is rebuilt from the links left in the text.
     */
    public List findLinks(String verseText, Bible book, boolean resolveHighlights) {
        loadSettings(book, null);
        StyleContext myContext = new StyleContext();
        String savedChapSep = chapterSeparator;
        setChapterSeparator(getChapterVerseSeparator(verseText, savedChapSep));
        Pattern rxCitationMultiWord = getWordPattern(book);
        SearchResults searchResults = new SearchResults();
        // The results are marked finished before the search begins.
        searchResults.setFinished(true);
        String linkedText = replaceReferences(rxCitationMultiWord, verseText, myContext, searchResults, book, null, null);
        List references = searchResults.getResults();
        if (searchResults.hasHighlights()) {
            if (resolveHighlights) {
                StringUtils.sort(searchResults.getHighlights());
                for (String highlight : (List<String>) searchResults.getHighlights()) {
                    List alternatives = book.findAlternatives(highlight);
                    Iterator iter2 = alternatives.iterator();
                    while (iter2.hasNext()) {
                        String altValue = (String) iter2.next();
                        String replacedText = verseText.replace(highlight, altValue);
                        Reference altRef = new Reference(replacedText);
                        references.add(altRef);
                    }
                }
            } else {
                linkedText = replaceLinkTerms(myContext, book, null, null, linkedText, searchResults);
                // The list is emptied so that it holds only references that survive as "R-<n>"
                // anchors in the final linked text, in document order.
                references.clear();
                // Captures the numeric index after "R-", which is then looked up in the style
                // context. An index with no stored reference is skipped.
                Pattern rxAnchorTag = Pattern.compile("<a href=\"R-(\\d+)\">");
                Matcher m = rxAnchorTag.matcher(linkedText);
                while (m.find()) {
                    String refIdx = m.group(1);
                    Reference ref = myContext.getReference(StringUtils.parseNumber(refIdx));
                    if (ref != null) {
                        references.add(ref);
                    }
                }
            }
        }
        setChapterSeparator(savedChapSep);
        return references;
    }

    /**
     * Scales the document font size by the ratio of the chosen width to the first book's width.
     * The publication's own width is used only when its settings are set, and the Bible's width
     * otherwise. For example, a root width of 600, a chosen width of 300 and font size 20 give 0.5
     * × 20 = 10. The result is truncated toward zero.
     */
    public int computeImageWidth(Bible book, Publication bookChapter) {
        int rootWidth = this.book.getFirstBook().getSettings().getWidth();
        int bookWidth = book.getSettings().getWidth();
        int maxWidth = bookWidth;
        if (bookChapter != null && !bookChapter.getSettings().isUnset()) {
            maxWidth = bookChapter.getSettings().getWidth();
        }
        double widthRatio = (double) maxWidth / rootWidth;
        return (int) (document.getFontSize() * widthRatio);
    }

    public void setBaseUrl(String theBaseUrl) {
        baseUrl = theBaseUrl;
    }

    public void setCallback(VerseCallback callback) {
        this.bookWriter = callback;
    }

    public void setAnchors(List anchors) {
        this.anchors = anchors;
    }

    /**
     * Appends fixed CSS that needs no instance state. The book and chapter menus are absolutely
     * positioned and hidden by default, and item rules give the book, chapter and intro entries
     * padding, borders and hover colors.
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
     * Joins the plain text of the page segments whose verse key verseNums includes. The key comes
     * from the latest "v" segment, so segments before the first one use the empty key. A newline
     * replaces the usual space separator after a verse gap of more than one or before an included
     * paragraph, poetry or list segment.
     */
    public String renderVerseText(Bible book, Publication chapter, Chapter page, SearchTermList verseNums) {
        StringBuilder elemText = new StringBuilder();
        List segments = page.getSegments();
        int segLen = segments.size();
        String verseKey = "";
        String prevVerseKey = "";
        boolean checkContinuity = false;
        Iterator segItr = segments.iterator();
        // The size check stops after the initial segment count even if the iterator could go
        // further.
        while (segItr.hasNext() && segLen-- > 0) {
            VerseSegment segment = (VerseSegment) segItr.next();
            String elemId = segment.getMarker();
            if (elemId.equals("v")) {
                verseKey = segment.getValue();
            }
            if (verseNums.includesVerse(verseKey)) {
                EnumSet segStyles = StyleParser.parseTypes(getStyleMap().getStyle(elemId));
                if (elemText.length() > 0) {
                    if (StringUtils.isNotEmpty(prevVerseKey) && !prevVerseKey.equals(verseKey)) {
                        // For keys "3" then "5", prev = 3 and val = 5 > 4, so a break is flagged.
                        // For "3-4" then "5", prev = 4 and 5 is not > 5, so the text stays on one
                        // line.
                        int prev = StringUtils.lastNumber(prevVerseKey);
                        int val = StringUtils.firstNumber(verseKey);
                        if (val > prev + 1) {
                            checkContinuity = true;
                        }
                    }
                    // The break is flagged only when text already exists, so a paragraph at the
                    // start never adds a leading newline.
                    if (segStyles.contains(ElementType.PARAGRAPH) || segStyles.contains(ElementType.POETRY) || segStyles.contains(ElementType.LIST)) {
                        checkContinuity = true;
                    }
                }
                if (isInlineParagraph(segment, segStyles)) {
                    String segText = toPlainText(segment.getText());
                    if (segText.contains("//")) {
                        // " // " is replaced before " //" so that the surrounding spaces go with
                        // the marker, and "a // b" becomes "a\nb".
                        segText = segText.replace(" // ", "\n").replace(" //", "\n");
                    }
                    if (elemText.length() > 0) {
                        if (checkContinuity) {
                            elemText.append("\n");
                            checkContinuity = false; // only signal a continuity break once
                        } else {
                            elemText.append(" ");
                        }
                    }
                    elemText.append(segText);
                }
                // Updated for every included segment, including those that add no text, so gap
                // checks compare against the last included verse.
                prevVerseKey = verseKey;
            }
        }
        String elemStr = elemText.toString();
        return applySmartQuotes(elemStr, book, chapter);
    }

    /**
     * Stores the flag in rightToLeft as it stands.
     */
    public void setSplitChapters(boolean rightToLeft) {
        this.rightToLeft = rightToLeft;
    }

    /**
     * Returns the filtered verse text, a newline, and the citation that the reader formats from
     * buildPageRanges for the same verses.
     */
    public String renderWithCitation(Bible book, Publication chapter, Chapter page, SearchTermList verseNums) {
        String verseText = renderVerseText(book, chapter, page, verseNums);
        Reference range = buildPageRanges(book, chapter, page, verseNums);
        String citation = this.book.formatReference(book, range);
        return verseText + "\n" + citation;
    }

    /**
     * Replaces the reader and its settings, then calls clearPatterns after both fields are
     * updated.
     */
    public void attachBook(ScriptureReader book) {
        this.book = book;
        document = book.getSettings();
        clearPatterns();
    }

    /**
     * Merges the verse terms, in iteration order, into comma-separated ranges. A term whose first
     * number is exactly one past the current end extends the range, and any other term closes it.
     * Terms 1, 2, 3, 5, 7-8 give "1-3, 5, 7-8". A rangeStart of 0 means no range has begun, so
     * empty input yields "0".
     */
    public Reference buildPageRanges(Bible book, Publication chapter, Chapter page, SearchTermList verseNums) {
        Reference ref = new Reference(book.getId(), chapter.getBookId(), page.getChapterId());
        int rangeStart = 0;
        int rangeEnd = 0;
        String key = "";
        for (SearchTerm verse : verseNums) {
            if (rangeStart == 0) {
                rangeStart = StringUtils.firstNumber(verse.getVerse());
                rangeEnd = StringUtils.lastNumber(verse.getVerse());
            } else if (StringUtils.firstNumber(verse.getVerse()) == rangeEnd + 1) {
                rangeEnd = StringUtils.lastNumber(verse.getVerse());
            } else {
                if (StringUtils.isNotEmpty(key)) {
                    key += ", ";
                }
                key += rangeStart;
                if (rangeEnd > rangeStart) {
                    key += "-" + rangeEnd;
                }
                rangeStart = StringUtils.firstNumber(verse.getVerse());
                rangeEnd = StringUtils.lastNumber(verse.getVerse());
            }
        }
        // Emits the last open range, which the loop never writes because it closes a range only
        // when a later term fails to extend it.
        if (StringUtils.isNotEmpty(key)) {
            key += ", ";
        }
        key += rangeStart;
        if (rangeEnd > rangeStart) {
            key += "-" + rangeEnd;
        }
        ref.setVerses(key);
        return ref;
    }

    /**
     * Writes a click handler that climbs from the click target through its parents until it
     * reaches selectable or clickable text. For selectable text it navigates to "SELECT-" or
     * "DESELECT-" plus the stripped id, depending on whether the class already contains
     * "selected". The page must define isSelectableText, isClickable and removeIdSuffixes.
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
     * Clears the Bible's render cache, then renders the introduction, if there is one, and every
     * page body. The returned strings are discarded, so the effect is whatever those render calls
     * store. A null publication does nothing.
     */
    public void preloadResources(Bible book, Publication chapter) {
        if (chapter != null) {
            book.getRenderCache().clear();
            if (chapter.hasIntroduction()) {
                renderIntro(book, chapter);
            }
            List sectionList = chapter.getPages();
            Iterator iter = sectionList.iterator();
            while (iter.hasNext()) {
                Chapter section = (Chapter) iter.next();
                renderBody(book, chapter, section);
            }
        }
    }

    /**
     * Writes script that suppresses the context menu and, whenever the selection is non-empty,
     * navigates to "TEXT-SELECTED-" plus the rounded left and top of the first range's bounding
     * box.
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
     * Rewrites image sources, inlines stylesheets, and builds the head additions: an embedded
     * style block for interactive output, or otherwise a stylesheet link. Script links are added
     * for HTML only, while writeScripts runs for every format. chapter must be non-null whenever
     * the format is HTML or EPUB, because its picture-story flag is read then.
     */
    public String renderWithStylesheet(Bible book, Publication chapter, Chapter element, String content) {
        OutputFormat format = this.outputFormat;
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
                // The query string holds the current time in milliseconds, so each render produces
                // a distinct stylesheet URL.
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
        // The closing tag is appended here because the replaceFirst call below consumes the
        // original one.
        String headHtml = scriptBuilder.append("</head>").toString();
        // String.replaceFirst reads its replacement as a regex replacement, so every "$" and "\" in
        // the generated head is quoted to stay literal rather than act as a group reference or escape. Only the
        // first "</head>" receives the styles and scripts, and content without one gets none of
        // them.
        String docHtml = content.replaceFirst("</head>", Matcher.quoteReplacement(headHtml));
        docHtml = inlineScripts(docHtml, chapter);
        // In picture-story mode, a centered image for the element is placed right after the body
        // tag, but only for HTML or EPUB output and only when the element has an image.
        if ((isHTML || isEPUB) && chapter.isPictureStoryMode() && element != null && element.hasImage()) {
            docHtml = injectAfterBody(docHtml, "<div align=\"center\"><img src=\"" + resolveResource(element.getImagePath(), book, chapter) + "\" /></div>");
        }
        if (isHTML) {
            docHtml = wrapBodyContent(docHtml, chapter, element);
        }
        return docHtml;
    }

    /**
     * Resets this class's state before the superclass starts a new document.
     */
    @Override
    protected void beginDocument() {
        lastPosition = false;
        super.beginDocument();
    }

    /**
     * Expands inline markers into HTML. Only "<" is escaped, and it is escaped before any handler
     * runs, so the tags the handlers add survive while literal "<" in the source shows as text.
     * Each handler runs only when its marker occurs, in this order: footnotes, cross references,
     * xt links, glossary words, jmp, rb, rq. formatText always runs next, and chord formatting
     * follows only for ChordPro content containing both brackets.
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
     * Records the current Bible and publication, sets the label, and flags empty pages. Raw HTML
     * pages skip the normal pipeline and go through renderWithStylesheet. A null page yields only
     * the document start and close.
     */
    public String renderChapter(Bible book, Publication chapter, Chapter page) {
        currentBible = book;
        currentBook = chapter;
        String label = getLabelText(book, chapter);
        setLabel(label);
        emptySection = page != null && page.getSegments().hasNoContent();
        if (page != null && page.hasRawHtml()) {
            String elemData = page.getRawHtml();
            return renderWithStylesheet(book, chapter, page, elemData);
        }
        // A glossary publication is preloaded only while its render cache is empty, so later
        // glossary pages skip the preload.
        if (chapter.isGlossary() && book.getRenderCache().isEmpty()) {
            preloadResources(book, chapter);
        }
        beginDocument();
        if (page != null) {
            String pageText = page.getCachedHtml();
            // Cached HTML is reused when present. Freshly rendered HTML is cached only when
            // isApp() is true, so other modes render the page each time.
            if (pageText == null) {
                pageText = renderBody(book, chapter, page);
                if (isApp()) {
                    page.setCachedHtml(pageText);
                }
            }
            // The body is rendered to a string first and written after the head, so it still
            // appears in the correct place in the output.
            writeHead(book, chapter, page);
            writeLine(pageText);
        }
        writeHtmlClose();
        return getOutput();
    }

    /**
     * Writes a head with no publication, opens a glossary body, and renders the entry's paragraphs
     * straight into out. The book's default publication is used, or null when the book is null.
     */
    public String renderGlossaryEntry(Bible book, GlossaryEntry entry, StyleContext context) {
        beginDocument();
        setupPage(book);
        writeLine("<body class=\"glossary\">");
        prepareStyleContext(context);
        Publication chapter = book != null ? book.getDefaultPublication() : null;
        renderSection(entry.getParagraphs(), book, chapter, null, out, context);
        writeBodyClose();
        writeHtmlClose();
        return getOutput();
    }

    /**
     * Records the current Bible and publication, then writes the head for the introduction element
     * followed by the default rendering of the publication.
     */
    public String renderIntro(Bible book, Publication chapter) {
        currentBible = book;
        currentBook = chapter;
        beginDocument();
        writeHead(book, chapter, chapter.getIntroduction());
        String elemText = renderDefault(book, chapter);
        writeLine(elemText);
        writeHtmlClose();
        return getOutput();
    }

    public boolean isTimestampCss() {
        return timestampCss;
    }

    /**
     * Lowers the font size to 90% only while initDefaultBook runs and then restores it, so the
     * page styles use the smaller size while the shared settings keep the original. For example,
     * 20 becomes 18, and 15 becomes 13 after truncation.
     */
    public String renderResource(ResourceItem resource, StyleContext context) {
        beginDocument();
        int fontSize = document.getFontSize();
        document.setFontSize((int) (fontSize * 0.9));
        initDefaultBook();
        document.setFontSize(fontSize);
        writeBodyOpen();
        if (resource.hasName()) {
            writeLine(buildDivContent("resource-name", resource.getName()));
        }
        renderSection(resource.getParagraphs(), null, null, null, out, context);
        writeBodyClose();
        writeHtmlClose();
        return getOutput();
    }

    /**
     * Uses the same temporary 90% font size as renderResource, this time around setupPage, before
     * writing the popup body.
     */
    public String renderPageLink(Bible book, Reference pageRef, StyleContext context) {
        beginDocument();
        int fontSize = document.getFontSize();
        document.setFontSize((int) (fontSize * 0.9));
        setupPage(book);
        document.setFontSize(fontSize);
        String itemBody = renderPopup(book, pageRef, context);
        writeLine(itemBody);
        writeHtmlClose();
        return getOutput();
    }

    public String findAnchor(String friendlyName) {
        return findAnchorIn(friendlyName, currentBible, currentBook);
    }

    /**
     * Normalizes the name and compares it case-insensitively against each anchor, also normalized.
     * A match may be either the bare name or the name prefixed with the reference prefix for the
     * given book and page. The first match, in list order, is passed through resolveImagePath.
     * Returns null when anchors is null, the name is empty, or nothing matches.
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

    /**
     * Writes a head with no publication and no element, for pages that do not belong to a chapter.
     */
    protected void setupPage(Bible book) {
        writeHead(book, null, null);
    }

    /**
     * Sorts strings longest first, so ["ab", "abcd", "a"] becomes ["abcd", "ab", "a"]. Strings of
     * equal length compare equal and keep their order under a stable sort. The raw compare casts
     * both arguments, so non-String elements throw ClassCastException.
     */
    public static class LongestFirstComparator implements Comparator {
        public int compareByLength(String arg0, String arg1) {
            if (arg0.length() > arg1.length()) {
                return -1;
            } else if (arg0.length() < arg1.length()) {
                return 1;
            } else {
                return 0;
            }
        }

        @Override
        public int compare(Object arg0, Object arg1) {
            return compareByLength((String) arg0, (String) arg1);
        }
    }

    /**
     * Immutable pair of a start and an end index, both fixed at construction.
     */
    private static class IndexPair {
        private final int start;
        private final int end;

        IndexPair(int start, int end) {
            this.start = start;
            this.end = end;
        }

        public int getEnd() {
            return end;
        }

        public int getStart() {
            return start;
        }
    }
}
