/*
 * Builds HTML, CSS and JavaScript fragments for a rendered chapter: cross-reference links,
 * resource blocks, verse divs, footnote script data, page styles and inlined stylesheets. Most
 * helpers append to a StringBuilder supplied by the caller and set flags on a VerseRequest
 * (compact, resource block open, sorted, reference, order) that later rendering steps read. Fields
 * carry state from one call to the next. openResourceBlock sets addCollapsibleScript when it emits
 * a collapsible button. renderSegment records currentBook2, which buildVerseChapters then skips.
 * footerEntries is rebuilt for each chapter in verse-by-verse view, and the regex patterns are
 * compiled on first use and cached.
 */
package app.booklist;

import app.color.ColorScheme;
import app.css.CssFormat;
import app.css.CssRule;
import app.css.CssStyle;
import app.css.StyleList;
import app.links.ReferenceCollector;
import app.media.Placement;
import app.media.RuleItem;
import app.media.RuleList;
import app.media.VideoItem;
import app.model2.BookFile;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.ContentNode;
import app.publication.LevelMap;
import app.publication.ParagraphState;
import app.publication.ParseLevel;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ResourceNode;
import app.publication.ScriptureReader;
import app.publication.StyleContext;
import app.publication.TextNode;
import app.publication.VerseContent;
import app.publication.VerseWriter;
import app.render.RenderHint;
import app.resources.ResourceEntry;
import app.text.TextCleaner;
import app.theme.AppSettings;
import app.theme.TextFormat;
import app.util.StringUtils;
import app.view.BibleCanvas;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChapterHtmlRenderer extends MarkupProcessor
{
    private ScriptureReader book;
    private AppSettings document;
    /**
     * One slot per selected book after the first, holding that book's matching chapter; a slot
     * stays null when no match is found, and the whole array is null outside verse-by-verse view
     * or with fewer than two selected books.
     */
    private BookPosition[] footerEntries;
    private boolean hasScripts;
    private TextFormat footnoteMode;
    private String currentVerseText;
    /**
     * Passed unchanged to callerSymbol by applyCallerSymbol, together with footnoteMode and
     * currentVerseText.
     */
    private List footnoteMarkers;
    private String audioPhraseEndChars;
    private String chapterTitle;
    private String breakingChars;
    private String sectionTitle;
    private String chapterSeparator;
    private String hyphen;
    private String referenceSeparator;
    /**
     * Written by renderSegment on every call and compared by identity in buildVerseChapters, so
     * that bible gets no footer entry.
     */
    private Bible currentBook2 = null;
    /**
     * Compiled on first use by getFootnotePattern and reused afterwards.
     */
    private Pattern footnotePattern = null;
    private Pattern linkPattern = null;
    private boolean showChapterNumbers = true;
    /**
     * Paths checked by resolveResource; while this is null, the prefixed lookup is skipped and
     * paths go straight to resolveImagePath.
     */
    private List anchors = null;
    /**
     * Set to true by openResourceBlock whenever it emits a collapsible button; no method here sets
     * it back to false.
     */
    private boolean addCollapsibleScript;

    /**
     * Makes two passes over the verse list. The first pass only counts the matches, so the second
     * can tell which link is last and give it the suffix. The first link's text carries the
     * prefix, book name, chapter and verse; later links carry only the verse. For example, with
     * matches (16,18) and (20,none), bookName "John ", chapterText "3", chapterSeparator ":",
     * hyphen "-", referenceSeparator ",", prefix "(" and suffix ")", the result reads "(John
     * 3:16-18, 20)". Every match adds a Reference to the collector, in order. When nothing
     * matches, the result is "" and the prefix and suffix are dropped.
     */
    private String buildReferenceLinks(String languageCode, StyleContext style, ReferenceCollector references, Bible bible, String linkClass,
            String bookId, String bookName, String prefix, String suffix, String chapterText, int chapter, String verses)
    {
        Matcher matcher = getVerseRangePattern().matcher(verses);
        int count = 0;

        while(matcher.find())
        {
            count++;
        }

        // Rewinds the matcher after the counting pass, so the second pass sees every match again
        // from the start.
        matcher.reset();
        String result = "";
        boolean first = true;
        int index = 0;

        while(matcher.find())
        {
            String verse = matcher.group(1);
            String rangeEnd = matcher.group(2);
            boolean rtl = isRightToLeft(languageCode);

            // Group 2 is the optional end of a range; when it is null, the single verse is used as
            // it is.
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

            // The Reference and its link are built from the joined verse text, so a range such as
            // "16-18" is passed as one verse string.
            Reference reference = new Reference(bookId, chapter, verse);
            String link = buildCrossRefLink(bible, reference, style);
            references.add(reference);

            if(first)
            {
                String label = (bookName + chapterText).trim();

                if(StringUtils.isNotEmpty(verse))
                {
                    if(isRightToLeft(languageCode))
                    {
                        label = label + "\u200f";
                    }

                    // Without chapter text, the verse follows the book name after a space (e.g.
                    // "Jude 5"); otherwise the chapterSeparator joins chapter and verse.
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

                // With a single match, index 0 equals count-1, so the prefix and the suffix both
                // go on the same link text.
                if(index == count - 1)
                {
                    text = text + suffix;
                }

                result = buildLink(link, text, linkClass);
                first = false;
            }
            else
            {
                if(index == count - 1)
                {
                    verse = verse + suffix;
                }

                // Every later link is joined with the separator plus a space and shows only its
                // verse number or range.
                result = result + referenceSeparator + " " + buildLink(link, verse, linkClass);
            }

            index++;
        }

        return result;
    }

    /**
     * Opens the outer block div, an optional collapsible button with its wrapper div, and then the
     * content div. All of these divs are left open, and setResourceBlockOpen(true) records this
     * for the code that later closes them. When the request skips resource blocks, nothing is
     * written and the flag is left as it was.
     */
    private void openResourceBlock(StringBuilder builder, VerseRequest request, String title, boolean collapsible, String resourceId)
    {
        if(!request.skipsResourceBlocks())
        {
            builder.append(BibleCanvas.NEWLINE);
            builder.append(BibleCanvas.NEWLINE);
            builder.append(openDiv("resource-block " + resourceId + "-block"));

            if(collapsible)
            {
                String buttonClass = "resource-collapsible-button " + resourceId + "-collapsible-button";
                builder.append("<button class=\"");
                builder.append("collapsible-button");
                builder.append(" ");
                builder.append(buttonClass);
                builder.append("\">");
                builder.append(title);
                builder.append("</button>");
                builder.append(openDiv("collapsible-element"));
                addCollapsibleScript = true;
            }

            builder.append(BibleCanvas.NEWLINE);
            builder.append(openDiv("resource-content " + resourceId + "-content"));
            request.setResourceBlockOpen(true);

            // A collapsible block already shows its title as the button text, so the separate
            // title div is written only for non-collapsible blocks with a non-empty title.
            if(!collapsible && StringUtils.isNotEmpty(title))
            {
                builder.append(buildDivContent("resource-title " + resourceId + "-title", title));
            }
        }
    }

    private String applyCallerSymbol(String noteText)
    {
        return callerSymbol(noteText, footnoteMode, currentVerseText, footnoteMarkers);
    }

    /**
     * Returns the enabled video groups, in the order getVideoItems gives them, that have at least
     * one placement matching this bible, publication and chapter. When publication or tab is null,
     * the list is empty.
     */
    private RuleList collectMatchingRules(Bible bible, Publication publication, Chapter tab)
    {
        RuleList result = new RuleList();

        // placement data
        if(publication != null && tab != null)
        {
            ArrayList items = book.getVideoItems();

            for(Object obj : items)
            {
                VideoItem group = (VideoItem)obj;

                if(group.isEnabled())
                {
                    ArrayList rules = group.getItems();

                    // Each group item is cast to Placement, so every item in an enabled group must
                    // be one.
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
     * Passes a null hint, so in APP output no "hlp" class is ever added through this path.
     */
    private void appendOpenDiv(StringBuilder builder, String cssClass, VerseRequest request) {
        appendTextDiv(builder, cssClass, null, request);
    }

    /**
     * Writes a JavaScript object literal named memberName that maps "divId-number" keys to HTML
     * strings, followed by a call to initFootnotes with it. With divId "fn" and number 3, the key
     * is "fn-3". An empty notes list writes nothing at all. Each call uses a fresh VerseRequest,
     * so the flags set while rendering notes do not reach any caller's request.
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

                // A ContentNode is rendered in place and keyed by the number of entries written so
                // far, so the first one written gets 0.
                if(obj instanceof ContentNode)
                {
                    ContentNode node = (ContentNode)obj;

                    if(node instanceof TextNode)
                    {
                        content = applyFootnoteFont((TextNode)node, style, bible, request);
                    }
                    else
                    if(node instanceof ResourceNode)
                    {
                        content = renderXtText((ResourceNode)node, style, bible, request);
                    }

                    content = renderSegment(bible, node, null, content, request);
                    number = count;
                }
                else
                if(obj instanceof Integer)
                {
                    number = (Integer) obj;
                    VerseContent verse = null;

                    if(bible != null)
                    {
                        verse = bible.getNotes().findNote(number);
                    }

                    if(verse != null)
                    {
                        StringBuilder markup = new StringBuilder();
                        Publication linkedPub = (bible != null ? bible.getPublication() : null);

                        renderSection(verse.getContent(), bible, linkedPub, null, markup, style);
                        content = markup.toString();
                    }
                    else
                    {
                        number = 0;
                    }
                }
                else
                {
                    // Any other element type leaves content null, so no entry is written for it.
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

                    // Backslashes are escaped before the quotes; doing it the other way round
                    // would double the backslashes just added in front of each quote.
                    String formatted = "    \"" + divId + "-" + number + "\": \"" + content.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";

                    count++;

                    // The comma is decided by how many entries have been written compared with the
                    // size of the list, not by whether a later entry will actually be written.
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
     * Matches a backslash marker: either "f" followed by lowercase letters or "xt", each
     * optionally ending in "*". Group 2 lazily captures the text up to the next "\f", "\xt" or the
     * end. For example, "\fr 1:2 \ft text" gives the matches ("fr", " 1:2 ") and ("ft", " text").
     */
    private Pattern getFootnotePattern()
    {
        if(footnotePattern == null)
        {
            footnotePattern = compilePattern("\\\\(f[a-z]+\\*?|xt\\*?)(.*?)(?=\\\\f|\\\\xt|$)");
        }

        return footnotePattern;
    }

    // counts characters outside tags, an entity counting as one
    private int countVisibleChars(String text, int start, int end)
    {
        boolean entity = false;
        boolean tag = false;
        int result = 0;

        // Scans the half-open range [start, end). A '>' or ';' met outside a tag or entity counts
        // as an ordinary character.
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
     * Replaces each "=" with "-", so "v=3" becomes "v-3" when used in a div id.
     */
    private String toCssId(String value) {
        return value.replace("=", "-");
    }

    /**
     * Opens a text div whose form depends on outputType and records through setCompact whether a
     * div was opened. The div is not closed here. APP uses cssClass as the id, and its class list
     * grows with "seltxt" for a reversed request and "hlp" plus the hint's suffix. EPUB always
     * uses the plain "txs" class.
     */
    private void appendTextDiv(StringBuilder builder, String cssClass, RenderHint hint, VerseRequest request)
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

            // HTML opens a div only when the request's reference has a writer for cssClass, using
            // the id "T" plus the converted class (so "v=3" becomes "Tv-3"). Otherwise no div is
            // written and compact is set to false.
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

            // For any other output type nothing is written and the compact flag keeps its previous
            // value.
            default:
                return;
        }
    }

    /**
     * Writes CSS rules for each study-note resource. The title and collapsible-button rules get
     * the font family from the resource's ".title" rule, falling back to the "body" rule in the
     * given list; both rules are skipped when neither has a font family. A content rule is written
     * only when the resource has a ".content" rule, rendered on a single line with the current
     * colour scheme and theme.
     */
    private void appendResourceStyles(StringBuilder sb, StyleList list)
    {
        ColorScheme colors = book.getSettings().getColorScheme();
        String theme = book.getSettings().getThemeName();

        ArrayList list2 = book.getStudyNotes();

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
                CssRule style2 = list.findTagRule("body");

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
                appendLine(sb, ".resource-" + id + "-content { " + style.render(colors, theme, CssFormat.SINGLE_LINE) + " }");
            }
        }
    }

    /**
     * Reads the setting for the given bible and publication and stores its cleaned form in
     * audioPhraseEndChars.
     */
    private void loadAudioPhraseEndChars(Bible bible, Publication publication)
    {
        audioPhraseEndChars = TextCleaner.clean(this.book.getSettingValue(bible, publication, "audio-phrase-end-chars"));
    }

    /**
     * Replaces the request's reference with the text source for its verse and marks the request
     * incomplete. Suffix, label and order change only when a reference exists.
     */
    private void updateTextState(ParagraphState state, VerseRequest request)
    {
        LevelMap levels = getTextSource(request.getPublication(), request.getVerse());
        request.setReference(levels);
        request.setComplete(false);

        if(request.hasReference())
        {
            // In single-file mode, the verse suffix becomes the label. When a writer is found for
            // that label, the suffix becomes the writer's name and the order becomes PHRASE_LEVEL
            // if the levels have a phrase level, NONE otherwise.
            if(Publication.isSingleFileMode(request.getPublication()))
            {
                request.setLabel(request.getVerse().getSuffix());

                VerseWriter writer = levels.findWriter(request.getLabel());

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
     * Chooses one of two character sets depending on whether the bible is right-to-left; a null
     * bible gets the non-RTL set. sectionTitle is the same in both branches.
     */
    private void setQuoteChars(Bible bible)
    {
        if(bible != null && bible.isRtl())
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
     * Writes the page's base CSS. Annotated mode reads the bar and background colours from
     * settings, adds a narrow-screen rule and a body background rule, and uses 0px button padding
     * with a 4px toolbar margin. Otherwise the bars use #FAFAFA, with 2px padding and a 12px
     * margin. The menu CSS is appended last.
     */
    private void appendBaseStyles(StringBuilder sb, Bible bible)
    {
        String actionBuffer2Color = "#FAFAFA";

        String backgroundColor = null;
        String buttonPadding = null;
        String toolbarMargin = null;
        String audioBuffer2Color = "#FAFAFA";

        boolean rtl = (bible != null && bible.isRtl());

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

        // A visible toolbar gets a larger top margin so the content starts below the fixed top
        // bar.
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

        // The book and chapter selectors sit 2px apart, with toolbarMargin on their outer sides;
        // in RTL the sides are mirrored so the pair keeps its spacing when the layout is reversed.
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
     * Runs glossary linking before formatText, so the formatter sees the linked text. style may be
     * null, as appendFootnoteScript passes. As a side effect, the bible is recorded in
     * currentBook2 for buildVerseChapters.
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

    private boolean renderAnyContent(RuleItem paragraph, StringBuilder html, StyleContext style, VerseRequest request)
    {
        // Clears the request first so flags left by an earlier paragraph cannot affect these four
        // writers.
        request.reset();

        // every kind is rendered, whatever the others wrote
        boolean afterElements = appendAfterElements(paragraph, html, style, request);
        boolean blocks = appendBlocksOfType(paragraph, html, style, request);
        boolean items = appendMatchingItems(paragraph, html, style, request);
        boolean progress = appendPlanProgress(paragraph, html, style, request);

        return afterElements || blocks || items || progress;
    }

    /**
     * The pending paragraph and the open block are closed before the closing div is appended, so
     * that div is not written inside them; the sorted flag is then cleared.
     */
    private void appendClosingBlock(StringBuilder html, VerseRequest request, String cssClass)
    {
        endPendingParagraph(html, request);
        endOpenBlock(html, request);
        html.append(buildDivContent(cssClass, emptyText));
        request.setSorted(false);
    }

    /**
     * In verse-by-verse view with two or more selected books, looks up the same book id and
     * chapter number in each book after the first. Slot i-1 stands for selected book i, so three
     * selected books give an array of length 2. A null tab searches for chapter 0. The bible last
     * recorded by renderSegment is left as a null slot.
     */
    private void buildVerseChapters(Publication publication, Chapter tab)
    {
        footerEntries = null;

        if(publication != null && this.document.getViewMode() == DataSource.VERSE_BY_VERSE)
        {
            List items = book.getSelectedBooks();

            if(items.size() > 1)
            {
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
     * For each selected book after the first, adjusts the style "div.verse-by-verse-i" and writes
     * its CSS. The font family comes from that book's matching publication, falling back to the
     * document's custom font when one is set.
     */
    private void appendVerseByVerseStyles(StringBuilder sb, Bible bible, Publication publication, ColorScheme scheme, String theme, CssFormat fmt)
    {
        if(this.document.getViewMode() == DataSource.VERSE_BY_VERSE)
        {
            List list = book.getSelectedBooks();

            for(int i = 1; i < list.size(); i++)
            {
                Bible bible2 = (Bible)list.get(i);
                String key = "div.verse-by-verse-" + i;
                CssStyle style = this.document.getStyleList().findStyle(key);
                String fontFamily = bible2.getFontFamily(bible2.findPublication(publication != null ? publication.getBookId() : null));

                if(StringUtils.isEmpty(fontFamily) && this.document.hasCustomFont())
                {
                    fontFamily = this.document.getFontSettings().getFont().getFamily();
                }

                if(StringUtils.isNotEmpty(fontFamily))
                {
                    style.setProperty("font-family", fontFamily);
                }

                int value1 = bible.getTextStyle().getFontSize();
                // The size is a percentage of the primary bible's size, truncated by the int cast:
                // 16 against 24 gives 66.67, written as "66%". A primary size of 0 gives Infinity,
                // which the cast turns into Integer.MAX_VALUE.
                style.setProperty("font-size", (int)(bible2.getTextStyle().getFontSize() * 100.0 / value1) + "%");
                style.setProperty("direction", bible2.getTextStyle().getDirection().getCssValue());

                String css = style.render(scheme, theme, fmt, isShowChapterNumbers());
                appendLine(sb, css);
            }
        }
    }

    /**
     * Uses the bible- and publication-specific form of the path when anchors lists it (prefix "p/"
     * and path "a.png" give "p/a.png"), and the path as given otherwise. In both cases the result
     * goes through resolveImagePath.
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

    private String inlineStylesheets(String html, Publication publication)
    {
        // Group 1 captures the href value of each link tag; an optional "</link>" right after the
        // tag is taken into the match so that it is replaced as well.
        Pattern pattern = compilePattern("<link.*?(?:href|HREF)=[\"'](.*?)[\"'].*?>(</link>)?");
        Matcher matcher = pattern.matcher(html);
        StringBuffer result = new StringBuffer(html.length());

        while(matcher.find())
        {
            String path = matcher.group(1);
            String ext = StringUtils.getExtension(path);

            StringBuilder replacement = new StringBuilder();
            String replacement2 = null;

            // Only a ".css" href that names a file found in the publication's markers and passing
            // acceptsAll is rewritten; any other link tag is put back exactly as matched.
            if(ext.equalsIgnoreCase("css"))
            {
                String filename = StringUtils.getFileName(path);

                BookFile file = publication.getMarkers().findFile(filename);

                if(file != null && acceptsAll(filename))
                {
                    // With scripts, the link tag becomes a style element holding the file's
                    // content; a file that is not inline gives an empty style element. Without
                    // scripts, it becomes a link to "css/" plus the file name, e.g. "x/site.css"
                    // becomes "css/site.css".
                    if(hasScripts())
                    {
                        replacement.append("<style>");
                        replacement.append(BibleCanvas.NEWLINE);
                        if(file.isInline())
                        {
                            replacement.append(file.getContent());
                        }
                        replacement.append("</style>");
                        replacement.append(BibleCanvas.NEWLINE);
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

            // quoteReplacement stops "$" and "\" in the CSS text from being read as group
            // references by appendReplacement.
            matcher.appendReplacement(result, Matcher.quoteReplacement(replacement2));
        }

        matcher.appendTail(result);
        return result.toString();
    }
}
