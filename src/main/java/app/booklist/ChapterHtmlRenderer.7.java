/*
 * Turns parsed chapter content into HTML for app, EPUB and plain HTML output, and builds the CSS
 * sheet that goes with it. Text lines pass through replacer methods that swap backslash-marked
 * footnotes, study notes, cross references, glossary words and chords for output-specific markup.
 * While doing so they register note texts, images and glossary entries in a StyleContext shared
 * across the chapter. Block helpers write resource blocks, videos, headings, images and list
 * closings into a StringBuilder and keep open-div, open-list and heading counts on a VerseRequest.
 * appendStyleSheet merges the document's style list with book and publication styles, briefly
 * changing the shared body rule and putting its background back at the end.
 */
package app.booklist;

import app.colors.ColorScheme;
import app.css.CssFormat;
import app.css.CssRule;
import app.css.CssStyle;
import app.css.StyleList;
import app.fonts.FontFace;
import app.html.HtmlRenderer;
import app.html.OutputFormat;
import app.markup.AttributeList;
import app.markup.StyleTags;
import app.markup.TagType;
import app.media.Placement;
import app.media.RuleItem;
import app.media.VideoItem;
import app.model2.Artwork;
import app.model2.Catalog;
import app.model2.ImageZoom;
import app.model2.TextDirection;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.ContentNode;
import app.publication.ParagraphState;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ReferenceFilter;
import app.publication.ScriptureReader;
import app.publication.SearchIndex;
import app.publication.StyleContext;
import app.resources.ResourceEntry;
import app.resources.ResourceIndex;
import app.resources.ResourceItem;
import app.resources.ResourceList;
import app.theme.AppSettings;
import app.theme.StylesInfo;
import app.theme.TextFormat;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChapterHtmlRenderer extends MarkupProcessor
  {
  /**
   * Matches a bracketed chord such as [G], [F#m7], [Bbsus4], [C/E] or [N.C.]. Group 1 holds the
   * name without brackets, which formatChords turns into a ruby annotation over the next word.
   */
  private static final Pattern CHORD_PATTERN = Pattern.compile("\\[((?:N\\.?C\\.?)|(?:[A-G](?:[#b])?(?:(?:maj|min|dim|aug|sus|add|m)?[0-9]*(?:[#b][0-9]*)?)*(?:/[A-G](?:[#b])?)?))\\]");

  private ScriptureReader book;
  private int             footnoteCount;
  private AppSettings     document;

  private boolean         cacheEnabled;
  private boolean         crossrefsEnabled;
  private boolean         inlineFootnotes;
  private boolean         hasScripts;
  private boolean         glossaryEnabled;
  /**
   * When this or crossRefMode is DEFAULT, a note whose caller is "-" is dropped from the line
   * instead of being rendered.
   */
  private TextFormat      footnoteMode;
  private TextFormat      crossRefMode;
  private List            items;

  private String          sectionTitle;
  private String          chapterRangeSeparator;
  private String          bodyClass;
  private String          labelText;

  /**
   * While this is null, the catalog flags that turn "-" callers into "+" are never read, and APP
   * footnotes never use keyword links.
   */
  private Bible           currentBook2 = null;
  private Pattern         cachedPattern = null;
  private boolean         showHeadings = true;
  private boolean         compactMode = false;
  private boolean         imageZoomEnabled = false;
  private String          stylesheetName = "stylesheet.css";
  private String          headerHtml = "";
  private String          footerHtml = "";

  private boolean         flagged;
  private boolean         pendingBreak;
  /**
   * When non-null, this replaces the body background only while appendStyleSheet writes the sheet;
   * the old value is restored at its end.
   */
  private String          backgroundColor;
  private String          punctuation;

  /**
   * Acts only for AFTER placement. The request title is parsed as a number, e.g. "5" gives 5, and
   * each subsection of the chapter is offered to renderResourceBlock with it; the result is true
   * if any subsection wrote a block.
   */
  private boolean appendAfterElements(RuleItem placement, StringBuilder builder, StyleContext styleContext, VerseRequest request)
    {
    boolean result = false;

    if (placement == RuleItem.AFTER)
      {
      Chapter chapter = request.getVerse();
      if ((chapter != null) && chapter.hasSubsections())
        {
        int verse = StringUtils.parseNumber(request.getTitle());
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
    // With cross references off, the hidden blocks are stripped from the line rather than replaced
    // by callers.
    if (!crossrefsEnabled)
      return (removeHiddenBlocks(text));

    Pattern marker = getHiddenBlockPattern();
    Matcher matcher = marker.matcher(text);
    StringBuffer result = new StringBuffer(text.length());

    while (matcher.find())
      {
      String content = "";

      String callout = (matcher.group(3) != null)? matcher.group(3).trim() : "";  // trim spaces around the caller
      // A catalog flag can turn a "-" caller into "+", so the reference gets an automatic caller
      // instead of being hidden.
      if (callout.equals("-"))
        {
        Bible book1 = currentBook2;
        if (book1 != null)
          {
          Catalog catalog = book1.getCatalog();
          if (catalog.isFlagSet("crossref-caller-no-caller-to-auto"))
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
        // The reference is registered before its markup is built, because the returned index forms
        // the "X-" id that links the caller to the registered text.
        int noteIndex = styleContext.registerNote(crossRef, publication);

        String crossRefCaller = callout;
        String callout2 = formatCrossrefCaller(crossRefCaller);

        // Output types other than APP and HTML, such as EPUB, leave content empty, so the
        // reference vanishes from the line although it was registered.
        switch (outputType)
          {
          case APP:
          {
          callout = "<a href=\"X-" + noteIndex + "\"><sup>" + callout2 + "</sup></a>";
          content = wrapWithClass("footnote", callout);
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

      // quoteReplacement keeps any "$" or "\" in the markup from being read as a group reference
      // by appendReplacement.
      matcher.appendReplacement(result, Matcher.quoteReplacement(content));
      }

    // appendTail copies the text after the last match; without it the end of the line would be
    // lost.
    matcher.appendTail(result);

    String line = result.toString();
    return (line);
    }

  private void appendVerseBlock(Bible book, Publication doc, Chapter chapter, StringBuilder builder)
    {
    // Renders the chapter's own parsed paragraphs with the chapter's own style context, so its
    // notes and images are numbered in that context.
    ParagraphState parser = chapter.getParagraphState();
    StyleContext styleContext = chapter.getStyleContext();

    renderSection(parser, book, doc, chapter, builder, styleContext);
    }

  /**
   * Closes the open paragraph and the list item, then looks one token ahead to decide whether the
   * surrounding lists end here.
   */
  private void closeListItem(ParagraphState parser, StringBuilder builder, int index, VerseRequest request)
    {
    endPendingParagraph(builder, request);
    builder.append("</li>");

    // when the next token is no list item, close all open lists
    String token = tokenText(parser, index + 1);
    // When there is no next token, the open lists are left as they are.
    if (StringUtils.isNotEmpty(token))
      {
      if (!StyleTags.getTypes(getStyleMap().lookup(token)).contains(TagType.LIST_ITEM))
        {
        List segments = request.getSegments();
        // Tags are popped from the end of the segment list, so lists close innermost first:
        // segments [ul, ol] give "</ol>" then "</ul>".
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
   * Writes a block for the first item whose reference chapter number equals verse and returns true
   * at once, so at most one item per list is rendered; an empty list or no match returns false.
   */
  private boolean renderResourceBlock(ResourceList resources, StringBuilder builder, StyleContext styleContext, VerseRequest request, int verse)
    {
    final int amount = resources.size();
    for (int index=0; index < amount; index++)
      {
      ResourceItem section = resources.get(index);
      Reference ref = section.getReference();
      if (verse == ref.getChapterNumber())
        {
        ResourceIndex resourceIndex = book.getStudyNotes();
        ResourceEntry entry = resourceIndex.findEntry(resources.getKey());
        ParagraphState parser = section.getParagraph();

        // The paragraph is closed before the enclosing block so the closing tags nest correctly
        // ahead of the resource header.
        endPendingParagraph(builder, request);
        endOpenBlock(builder, request);

        boolean enable = resourceIndex.isAvailable(entry);
        String label = buildLinkText(request, entry, ref);
        // The block's class is "resource-" plus the entry name, e.g. an entry named "maps" gives
        // "resource-maps".
        appendResourceBlock(builder, request, label, enable, "resource-" + entry.getName());
        renderSection(parser, request.getBook(), request.getChapter(), request.getVerse(), builder, styleContext);
        appendIndent(builder, request, enable);

        return (true);
        }
      }

    return (false);
    }

  /**
   * Replaces each footnote or study note in the line by its caller markup and registers
   * the note text in the style context.
   */
  private String keepPsalmHeadings(String line, Publication publication, StyleContext styleContext)
    {
    // When notes are not enabled, only the font commands are replaced and note markers stay in the
    // line untouched.
    if (!cacheEnabled)
      {
      line = replaceFontCommands(line);
      }
    else
      {
      Pattern marker  = getWordPattern();
      Matcher matcher = marker.matcher(line);
      StringBuffer result = new StringBuffer(line.length());

      while (matcher.find())
        {
        String noteText   = "";
        // A non-blank group 1 means the note hangs on a keyword, whose text is group 2; the
        // keyword is then shown instead of a superscript caller.
        boolean hasKeyword = StringUtils.isNotEmpty(StringUtils.trim(matcher.group(1)));
        String keyword    = StringUtils.trim(matcher.group(2));

        String marker1 = matcher.group(3);
        boolean study = (marker1.contains("ef")); // "\fe" study note

        String callout = matcher.group(5);
        if (callout != null)
          {
          callout = matcher.group(5).trim(); // trim spaces around the caller
          }
        else
          {
          callout = "";
          }

        // A catalog flag can turn a "-" caller into "+" so the note gets an automatic caller.
        if (callout.equals("-"))
          {
          Bible book1 = currentBook2;
          if (book1 != null)
            {
            Catalog catalog = book1.getCatalog();
            if (catalog.isFlagSet("footnote-caller-no-caller-to-auto"))
              {
              callout = "+";
              }
            }
          }

        // A keyword note is rendered even with a "-" caller in the default mode, because the
        // keyword itself serves as the link.
        if (callout.equals("-") && (footnoteMode == TextFormat.DEFAULT) && !hasKeyword)
          {
          // a "-" caller in the default mode shows no footnote
          }
        else
          {
          String footnote = matcher.group(6);  // footnote contents

          String footnoteCaller = callout;
          footnoteCaller = formatWithDefaults(footnoteCaller);
          callout = footnoteCaller;

          String id = "";
          String href = "";
          int noteIndex = 0;

          // The category span is cut out of the note text, e.g. "\cat People\cat* text" leaves "
          // text" with category "People"; only study notes keep the category.
          Pattern categoryPattern = Pattern.compile("\\\\cat (.*?)\\\\cat\\*");
          Matcher categoryMatcher = categoryPattern.matcher(footnote);
          String category = "";
          if (categoryMatcher.find())
            {
            category = categoryMatcher.group(1);
            footnote = footnote.replace(categoryMatcher.group(0), "");  // category is not displayed
            }

          if (study)
            {
            // For keyword study notes, the text is cut so it starts at its first "\fk" marker.
            if (hasKeyword)
              {
              int pos = footnote.indexOf("\\fk");
              footnote = footnote.substring(pos);
              }

            noteIndex = styleContext.registerStudyNote(footnoteCaller, footnote, publication);
            styleContext.getNote(noteIndex).setCategory(category);
            // The "E-" and "F-" prefixes keep study notes and footnotes apart in APP hrefs and
            // HTML ids, while EPUB links to lowercase "#e" and "#f" fragments with the same index.
            id = "E-";
            href = "#e" + noteIndex;
            }
          else
            {
            noteIndex = styleContext.registerFootnote(footnoteCaller, footnote, publication);
            id = "F-";
            href = "#f" + noteIndex;
            }

          switch (outputType)
            {
            case EPUB:
            {
            if (hasKeyword)
              {
              noteText = wrapWithClass("k footnote", "<a epub:type=\"noteref\" href=\"" + href + "\">" + keyword + "</a>");
              }
            else
              {
              noteText = wrapWithClass("footnote", "<sup><a epub:type=\"noteref\" href=\"" + href + "\">" + callout + "</a></sup>");
              }

            break;
            }
            case APP:
            {
              Bible book2 = currentBook2;
              Catalog catalog =  (book2 != null) ? book2.getCatalog() : null;
              // Keyword links in APP output need both a current book and the catalog setting;
              // otherwise a keyword note still shows a superscript caller.
              boolean showKeywordLinks = (catalog != null) && catalog.isSettingSet("study-bible-footnote-keyword-links");
              if (hasKeyword && showKeywordLinks)
              {
              noteText = wrapWithClass("k footnote", "<a href=\"" + id + noteIndex + "\">" + keyword + "</a>");
            }
            else
              {
              noteText = wrapWithClass("footnote", "<a href=\"" + id + noteIndex + "\"><sup>" + callout + "</sup></a>");
              }
            break;
            }
            case HTML:
            {
              if (hasKeyword)
              {
              noteText = "<span class=\"k footnote selectable\" id=\"" + id + noteIndex + "\">" + keyword + "</span>";
              }
              else
              {
              noteText = "<span class=\"footnote selectable\" id=\"" + id + noteIndex + "\"><sup>" + callout + "</sup></span>";
              }
            break;
            }
            // Other output types leave noteText empty, so the note is removed from the line
            // although it was registered.
            default:
              break;
            }
          }

        matcher.appendReplacement(result, Matcher.quoteReplacement(noteText));
        }

      matcher.appendTail(result);
      line = result.toString();
      }

    return (line);
    }

  private void appendCaller(StringBuilder builder, Publication doc, String query, String number, VerseRequest request)
    {
    // Nothing is written unless shouldShowChapterNumber allows it for the publication; otherwise
    // the built div is followed by one space.
    if (shouldShowChapterNumber(doc))
      {
      builder.append(buildDivContent(number, query));
      builder.append(" ");
      }
    }

  private boolean containsRtlMark(String line)
    {
    // Detects the Unicode right-to-left mark U+200F anywhere in the line.
    return (line.contains("\u200F"));
    }

  /**
   * builds a whole HTML page with the rendered segment inside the body
   */
  private String buildPageHtml(Bible book, ContentNode node, String dir, String bodyClass, StyleContext styleContext, VerseRequest request)
    {
    // The document must be begun and set up before the body is written, so the head comes first;
    // getOutput then returns everything written since.
    beginDocument();
    setupPage(book);

    writeLine("<body class='" + bodyClass + "'>");

    writeLine("<div>");
    writeLine(renderSegment(book, node, styleContext, dir, request));
    writeLine("</div>");

    writeBodyClose();
    writeHtmlClose();

    return (getOutput());
    }

  // puts the content on its own lines right after each <body> tag
  private String insertAfterBody(String html, String content)
    {
    // The lazy pattern stops at the first ">", so a tag like "<body class='x'>" is kept whole and
    // followed by a newline, the content and another newline.
    Matcher matcher = compilePattern("<body.*?>").matcher(html);
    StringBuffer result = new StringBuffer(html.length());

    while (matcher.find())
      {
      String bodyTag = matcher.group(0);
      String newline = HtmlRenderer.NEWLINE;
      matcher.appendReplacement(result, Matcher.quoteReplacement(bodyTag + newline + content + newline));
      }

    matcher.appendTail(result);

    return (result.toString());
    }

  // links words that have a glossary entry
  private String addGlossaryLinks(Bible bible, String line, StyleContext styleContext)
    {
    // Lines with neither a "\w" nor a "\+w" marker are returned as they are, without running the
    // glossary pattern.
    if (!line.contains("\\w") && !line.contains("\\+w"))
      {
      return (line);
      }

    SearchIndex glossary = (bible != null) ? bible.getSearchIndex() : null;

    Matcher matcher = getGlossaryPattern().matcher(line);
    StringBuffer result = new StringBuffer(line.length());

    while (matcher.find())
      {
      // A match without group 3 gives an empty word, which is still written back in place of the
      // match.
      String word = (matcher.group(3) != null) ? matcher.group(3) : "";

      int entry;
      if (glossaryEnabled && (glossary != null))
        {
        // an explicit lemma attribute takes precedence over the word itself
        AttributeList attributes = new AttributeList(matcher.group(5), "lemma");
        entry = glossary.findEntry(attributes.has("lemma") ? attributes.get("lemma") : word);
        }
      else
        {
        // An entry of -1 means no link, so the bare word replaces the whole match, including its
        // markers.
        entry = -1;
        }

      if (entry >= 0)
        {
        switch (outputType)
          {
          case APP:
          {
          // The link joins the bible's position in the book list and the entry, e.g. the second
          // bible and entry 12 give "G-1-12".
          String link = "G-" + book.getBibles().indexOf(bible) + "-" + entry;
          word = wrapWithClass("glossary", "<a href=\"" + link + "\">" + word + "</a>");
          break;
          }
          case HTML:
          {
          // With no style context the HTML span is still written, but the entry is not registered.
          if (styleContext != null)
            {
            styleContext.registerGlossaryEntry(entry);
            }
          word = "<span class=\"footnote selectable\" id=\"G-" + entry + "\">" + word + "</span>";
          break;
          }
          default:
            break;
          }
        }

      matcher.appendReplacement(result, Matcher.quoteReplacement(word));
      }

    matcher.appendTail(result);

    return (result.toString());
    }

  private void appendStyles(StringBuilder builder, Bible book, Publication doc)
    {
    appendStyleSheet(builder, book, doc, true, true);
    }

  private int countOccurrences(List summary, String type)
    {
    // Counts exact string matches; an empty list gives 0.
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

  private boolean appendBlocksOfType(RuleItem placement, StringBuilder builder, StyleContext styleContext, VerseRequest request)
    {
    boolean foundResult = false;

    if (request.hasStyle())
      {
      // When the chapter shows no videos, false is returned without looking at any items.
      if (!shouldDisplayVideos(request.getChapter()))
        {
        return (foundResult);
        }

      String faceValue = request.getTitle();
      // The filter is built from the request title and decides, per placement, whether the
      // referenced item may be inserted at this point.
      ReferenceFilter leftChecker = new ReferenceFilter(faceValue);

      ArrayList videos = request.getStyle();
      for (Object styleItem : videos)
        {
        VideoItem video = (VideoItem)styleItem;

        // an item can have several placements
        ArrayList placements = video.getPlacements();

        for (Object kidTemp : placements)
          {
          Placement kid = (Placement)kidTemp;
          if (kid.getPlacement() == placement)
            {
            Reference kidRef = (Reference)kid.getRef();
            if (isSameReference(request.getBook(), request.getChapter(), request.getVerse(), kid))
              {
              if (isInsertionAllowed(placement, leftChecker, kidRef))
                {
                // Any open block is closed first, so the media item is not nested inside it.
                endOpenBlock(builder, request);
                appendMediaItem(builder, video, styleContext);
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
    Matcher matcher = CHORD_PATTERN.matcher(html);
    StringBuilder result = new StringBuilder();
    int lastMatchEnd = 0;

    while (matcher.find(lastMatchEnd))
      {
      String chord = matcher.group(1);
      int endingPos = matcher.end();

      result.append(html, lastMatchEnd, matcher.start());

      // Whitespace between the chord and its word is copied before the ruby, so "[G] word" keeps
      // the space outside the annotation.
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
      result.append(rubyChord(defaultChord, chord));
      lastMatchEnd = endingPos;
      }

    // Copies whatever follows the last chord, or the whole text when there is none.
    result.append(html.substring(lastMatchEnd));

    return (result.toString());
    }

  private void appendStyleSheet(StringBuilder builder, Bible book, Publication doc, boolean complete, boolean resolveColors)
    {
    // Font faces are written only for a complete sheet.
    if (complete)
      writeFontFaces(document.getCatalog(), getTitle(), builder);

    StylesInfo stylesInfo = (book != null) ? book.getStylesInfo() : null;

    // styles of the publication take precedence over those of the book
    StylesInfo styles1 = (doc == null) || doc.getSettings().isEmpty() ? null : doc.getSettings();
    StylesInfo stylesInfo2 = (styles1 != null) ? styles1 : stylesInfo;

    StyleList styleList = document.getStyles();
    CssRule ruleDefaults = styleList.findRule("body");
    if (ruleDefaults != null)
      {
      if ((stylesInfo2 != null) && (TextDirection.fromValue(ruleDefaults.getProperty("direction")) != stylesInfo2.getDirection()))
        {
        // the direction differs, so work on a copy of the styles
        styleList = new StyleList(document.getStyles());
        // The copy keeps resetDirection from changing the document's own style list.
        styleList.resetDirection();
        }
      }

    // The body rule is looked up again because styleList may now be the copy.
    ruleDefaults = styleList.findRule("body");
    String savedBackground;
    if (ruleDefaults != null)
      {
      if (stylesInfo2 != null)
        {
        ruleDefaults.setProperty("direction", stylesInfo2.getDirection().getValue());
        String fontFamily = (book != null) ? book.resolveFontFamily(doc) : null;
        if (StringUtils.isNotEmpty(fontFamily))
          {
          ruleDefaults.setProperty("font-family", fontFamily);
          }
        }

      if (backgroundColor != null)
        {
        // The previous background is saved so it can be restored at the end of the method.
        savedBackground = ruleDefaults.getProperty("background-color");
        ruleDefaults.setProperty("background-color", backgroundColor);
        }
      else
        {
        savedBackground = null;
        }

      // Plain mode drops the font size; otherwise the size comes from computeImageWidth in px, and
      // line-height is set only when the scaled value differs from getOffset.
      if (isPlainMode())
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
    String languageCode = document.getLanguageCode();

    // With colors resolved, HTML gets multi-line CSS and other outputs single-line CSS; without
    // them, colors are written as CSS variables.
    CssFormat format = resolveColors ? ((outputType == OutputFormat.HTML) ? CssFormat.MULTI_LINE : CssFormat.SINGLE_LINE) : CssFormat.CSS_VARS;
    StyleList mergedStyles = new StyleList();

    StyleList itemCtx = (stylesInfo != null) ? stylesInfo.getStyleList() : null;
    StyleList docStyleList = (styles1 != null) ? styles1.getStyleList() : null;

    for (CssStyle item : styleList)
      {
      String sel = item.getSelector();
      if (!item.isEmpty() && StringUtils.isNotEmpty(sel))
        {
        CssStyle selCtx = itemCtx != null ? itemCtx.findRule(sel) : null;
        CssStyle selGlob = docStyleList != null ? docStyleList.findRule(sel) : null;

        if ((selGlob == null) && (selCtx == null))
          {
          // A rule with no book or publication override is kept only in a complete sheet, except
          // body, which is always kept.
          if (complete || sel.equals("body"))
            {
            mergedStyles.add(item);
            }
          }
        else
          {
          // A complete sheet merges the base rule with both overrides; a partial one keeps only
          // the combined overrides, so it carries just what differs.
          if (complete)
            {
            mergedStyles.add(StyleList.merge(item, selCtx, selGlob));
            }
          else
            {
            mergedStyles.add(StyleList.combine(selCtx, selGlob));
            }
          }
        }
      }

    // The selection rule is kept only for APP output.
    if (outputType != OutputFormat.APP)
      mergedStyles.removeRule("div.selected");

    if (!hasScripts && !isAnnotated())
      {
      mergedStyles.removeRule("span.wj");
      }

    if (!hasFeature("audio-highlight-phrase"))
      {
      mergedStyles.removeRule("highlighting");
      }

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

    // Each rule whose font-family names a catalog font face gets that face's language override and
    // feature settings.
    for (CssStyle kid : styleList)
      {
      CssRule rule = kid;
      String fontName = rule.getProperty("font-family");
      if (StringUtils.isNotEmpty(fontName))
        {
        FontFace meta = document.getCatalog().findFontFace(fontName);
        if (meta != null)
          {
          if (meta.isLanguageOverride())
            {
            rule.setProperty("font-language-override", meta.getLanguageOverride());
            }
          if (meta.hasFeatures())
            {
            rule.setProperty("font-feature-settings", meta.getFeatureSettings());
            }
          }
        }
      }

    for (CssStyle styleItem : mergedStyles)
      {
      String line = styleItem.toCss(itemColors, languageCode, format, isLayoutCompact());
      if (isPlainMode())
        {
        // Plain mode strips direction declarations, e.g. "direction: rtl;", from every serialized
        // rule; rules that serialize to an empty string are skipped.
        line = line.replaceAll("direction:\\s*\\w*;", ""); // strip out all direction properties
        }
      if (StringUtils.isNotEmpty(line))
        {
        appendLine(builder, line);
        }
      }

    if (complete)
      {
      // The fixed rules below are written only into a complete sheet, with extras that depend on
      // the output type.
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
      // Color themes are written only when colors stay unresolved, so the CSS variables used above
      // get their values.
      writeColorThemes(document, builder);
      }

    // restore the shared body rule
    if ((savedBackground != null) && (ruleDefaults != null))
      {
      ruleDefaults.setProperty("background-color", savedBackground);
      }
    }

  private StyleContext createStyleContext()
    {
    // The rotation index is reset together with creating a fresh context, so each rendering starts
    // both from their initial state.
    resetRotationIndex();

    return(new StyleContext());
    }

  /**
   * builds the image markup, a link for zoomable images in the app, with an optional caption
   */
  private String renderImage(StyleContext styleContext, String macro, String imagePath, String caption, String location, VerseRequest request)
    {
    String content = "";
    // When findAnchor gives no path, the method returns an empty string and no image is
    // registered.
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
            Artwork info = document.getArtworks().find(StringUtils.getFileName(path));
            ImageZoom imageZoom = info != null ? info.getZoom() : ImageZoom.DEFAULT;
            // Per-image zoom wins; an image with DEFAULT zoom becomes an "I-" link only when
            // imageZoomEnabled is set.
            if ((imageZoom == ImageZoom.ALLOW_ZOOM) || ((imageZoom == ImageZoom.DEFAULT) && imageZoomEnabled))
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

      // Without a caption and without inline styles, the image is only wrapped; otherwise it goes
      // into an image-block div.
      if (!StringUtils.isNotEmpty(caption) && !isInlineStyles())
        {
        content = wrapWithClass("image", content);
        }
      else
        {
        String text = "";
        // An open div is closed first and the request is marked closed, so the image block does
        // not sit inside it.
        if (request.isDivOpen())
          {
          text = text + "</div>";
          request.setEnabled(false);
          request.setDiv(false);
          }

        text = text + openDiv("image-block");
        text = text + wrapWithClass("image", content);

        if (StringUtils.isNotEmpty(caption))
          {
          if (StringUtils.isNotEmpty(location))
            {
            // A location is added in parentheses, e.g. caption "Temple" and location "1 Kings 6"
            // give "Temple (1 Kings 6)".
            caption = caption + " (" + location + ")";
            }
          caption = wrapWithClass("caption", caption);
          text = text + buildDivContent("caption", caption);
          }
        text = text + closeDivTag();
        content = text;
        }
      }

    return (content);
    }

  private boolean isFlagged()
    {
    return (flagged);
    }

  /**
   * Writes one heading-type block: it closes the open paragraph, writes pending after-blocks,
   * closes the open block, then formats the text and wraps it in class and id divs.
   */
  private void appendNoteEntry(StringBuilder builder, StyleContext context, VerseRequest request, String bookName, EnumSet structure)
    {
    String refText = request.getBookName();
    Publication doc = request.getChapter();
    boolean needAnchor = request.hasReference() && request.getReference().needsAnchor();

    endPendingParagraph(builder, request);

    appendAfterBlocks(builder, context, request);

    endOpenBlock(builder, request);

    // Psalm heading formatting applies only to the "mr" marker in a publication whose book id is
    // PSA.
    if (bookName.equals("mr") && isPsalmHeading(refText) && (doc != null) && doc.getBookId().equals("PSA"))
      {
      refText = formatPsalmHeading(refText);
      }

    refText = expandInlineMacros(request.getBook(), request.getChapter(), refText, context, request);
    // References are rendered for reference-type markers other than "mr"; markers that are not
    // reference-type get keepShortLinesTogether instead.
    if (structure.contains(TagType.REFERENCE) && !bookName.equals("mr"))
      {
      refText = renderRefs(refText, context,  request.getBook(), doc);
      }

    if (!structure.contains(TagType.REFERENCE))
      {
      refText = keepShortLinesTogether(refText);
      }

    String classNoun = getBookDisplayName(bookName);

    // A newline is added before an "s" heading only when the previous heading was of another type.
    if (classNoun.equals("s") && !lastSectionType.equals("s"))
      {
      builder.append(HtmlRenderer.NEWLINE);
      }

    openClassDiv(builder, classNoun);

    boolean needLabel = needAnchor && !structure.contains(TagType.REFERENCE);
    // Digits are stripped from the marker, so "s2" and "s1" both count as "s"; the new entry is
    // added before counting, so the first "s" gets 1.
    String divLabel = bookName.replaceAll("\\d","");
    request.getSummaries().add(divLabel);
    int offs = countOccurrences(request.getSummaries(), divLabel);
    String aid = divLabel + offs;  // numbered per marker, e.g. "s1", "s2"

    if (needLabel)
      {
      // In single-file mode, the chapter's prefix is put in front of the id.
      String anchor = Publication.isSingleFileMode(doc) ? request.getVerse().getPrefix() + aid : aid;
      appendOpenDiv(builder, anchor, request);
      }
    else
      {
      builder.append(String.format("<div id=\"%s\">", aid));
      }

      builder.append(refText);

    // The div is marked open and the heading text cleared, so later steps neither close it twice
    // nor write the text again.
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
    // The marker is remembered for the "s" spacing check on the next call.
    lastSectionType = bookName;
    request.setSorted(true);
    }

  private void appendDropCap(StringBuilder builder, VerseRequest request)
    {
    // The drop-cap div holding the request query is written only when shouldShowChapterNumber
    // allows it, followed by one space.
    if (shouldShowChapterNumber(request.getChapter()))
      {
      builder.append(buildDivContent("c-drop", request.getQuery()));
      builder.append(" ");
      }
    }
  }
