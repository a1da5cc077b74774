/*
 * Renders a chapter's paragraph items as HTML. renderSection walks the items in order, maps each
 * tag to a set of element styles and hands it to a matching writer, and a shared VerseRequest
 * carries open-div, list and text state from one item to the next. After the walk, renderSection
 * closes whatever is still open, in a fixed order. Regex passes turn inline markers (figures, jump
 * links, red-letter spans, line breaks, image file names) into HTML. Other methods build footers,
 * footnote asides, chapter file names and the JavaScript for chapter navigation.
 */
package app.booklist;

import app.hints.HintSet;
import app.hints.RenderHint;
import app.html.HtmlConstants;
import app.html.OutputFormat;
import app.markup.AttributeMap;
import app.markup.Element;
import app.model2.Artwork;
import app.model2.AssetList;
import app.model2.ImageFiles;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.ParagraphItem;
import app.publication.ParagraphState;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ResourceNode;
import app.publication.ScriptureReader;
import app.publication.StyleContext;
import app.publication.TextNode;
import app.publication.VerseRequestLevel;
import app.publication.VerseWriter;
import app.rules.Placement;
import app.rules.RuleItem;
import app.rules.RuleList;
import app.text.StringUtils;
import app.theme.AppSettings;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Extends MarkupProcessor, from which it inherits state it does not declare, such as currentClass
 * and outputType, and helpers such as renderRefs and appendCloseDiv.
 */
public class ChapterHtmlRenderer extends MarkupProcessor {

  /**
   * Source of the books, settings, scripts and artwork definitions, and of the selected and first
   * book used as fallbacks.
   */
  private ScriptureReader book;
  private int audioStopMs;
  /**
   * Read by renderSection for the reading mode and the "verse-layout" string.
   */
  private AppSettings document;
  /**
   * Extra positions whose footers follow the main footer in appendFooters; may be null, and null
   * entries are skipped.
   */
  private BookPosition[] footerEntries;
  /**
   * Style context that resolveLink passes when it builds cross-reference links.
   */
  private StyleContext linkContext;
  /**
   * Keeps the rule list most recently collected by renderSection; it is not updated when the
   * content carries the "Sidebar" marker.
   */
  private RuleList illustrationSet;
  /**
   * When true, appendIndent closes a third div.
   */
  private boolean explanatoryTextCollapsible;
  /**
   * Used only as a set of characters: isLeadingPunctuation tests membership, so the order of its
   * characters does not matter.
   */
  private String chapterTitle;
  /**
   * Character set tested by isBreakingChar.
   */
  private String breakingChars;
  /**
   * Character set tested by isTrailingPunctuation.
   */
  private String sectionTitle;
  private String bodyClass;
  /**
   * Made regex-ready by escapeHyphen.
   */
  private String hyphen;
  /**
   * Passed to shouldShowImages when expandFigures decides whether to render figures.
   */
  private Publication currentBook = null;
  /**
   * When set, resolveLink resolves references against this book instead of the reader's selected
   * book.
   */
  private Bible      currentBook2 = null;
  private Pattern chapterRangePattern = null;
  /**
   * Returned unchanged by getChapterId.
   */
  private String chapterId             = null;
  /**
   * Together with shouldShowImages, decides whether expandFigures renders figures or only strips
   * them.
   */
  private boolean audioHighlight = false;
  private String headerHtml            = "";
  private String footerHtml            = "";
  private String authorText            = "";
  private String copyrightText         = "";
  private boolean emptySection         = false;
  private final boolean excludeSidebar;
  private boolean launchIcon;
  private boolean needsSpace;

  /**
   * Builds a lookup from numbered marker tags to their base tag. For example, "q1" gives "q",
   * while "q2" has no entry. The map is wrapped unmodifiable, so any code that shares it cannot
   * change it.
   */
  private static Map buildMarkerAliases() {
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
   * The open block div is closed first so the rule is never nested inside it. The text is then
   * cleared so the main loop in renderSection appends nothing after the rule.
   */
  private void appendHorizontalRule(StringBuilder output, VerseRequest r) {
    endOpenBlock(output, r);
    output.append("<hr/>");
    r.setSorted(false);
    r.clearBookName();
  }

  /**
   * Renders one content block. Settings are loaded first, then request flags are set, then each
   * item is dispatched by its styles, and any text the chosen branch leaves on the request is
   * expanded and appended. The branches are tested in order and the first match wins. For example,
   * an item whose styles hold both PARAGRAPH and VERSE_NUMBER goes to writeParagraph.
   */
  private void renderSection(ParagraphState content, Bible book, Publication publication, Chapter chapter, StringBuilder builder, StyleContext context) {
    final VerseRequest request = new VerseRequest(book, publication, chapter);
    // A null chapter counts as not selected.
    boolean selected = chapter != null && chapter.isSelected();

    // Must run before the hasFeature lookups and the reads of document below, which depend on the
    // loaded settings.
    loadSettings(book, publication);

    final boolean hideEmpty = this.hasFeature("hide-empty-verses");
    final boolean hide1     = this.hasFeature("hide-verse-number-1");

    request.setMultiline(document.getReadingMode() == ThemeTarget.VERSE_BY_VERSE);
    // Full-text mode is set whenever the layout string contains the substring "one" anywhere.
    request.setFullText(document.getLayoutSettings().getString("verse-layout").contains("one"));

    // Content marked "Sidebar" gets no backgrounds or style rules, and illustrationSet keeps its
    // earlier value.
    if (!content.hasMarker("Sidebar")) {
      request.setBackgrounds(collectIllustrations(book, publication, chapter));
      request.setStyle(illustrationSet = collectMatchingRules(book, publication, chapter));
    }

    request.setLayout(chapterNumberFormat(publication));

    // An empty HintSet stands in for a missing chapter, so the getHint call later needs no null
    // check.
    HintSet hints = chapter != null ? chapter.getHints() : new HintSet();

    buildVerseChapters(publication, chapter);
    updateTextState(content, request);

    // Top-placed rule content is written only for content marked "Chapter"; the BOTTOM call after
    // the loop mirrors this condition.
    if (content.hasMarker("Chapter")) {
      renderAnyContent(RuleItem.TOP, builder, context, request);
    }

    for (int tokenIndex = 0; tokenIndex < content.size(); tokenIndex++) {
      ParagraphItem node    = (ParagraphItem) content.get(tokenIndex);
      String       tag     = node.getTag();
      // The item's text is stored on the request before dispatch. Branches that consume or
      // suppress it call clearBookName, and whatever text remains is appended after the dispatch.
      request.setBookName(node.getText());

      EnumSet      style   = parseStyles(tag);

      if (style.contains(Element.PARAGRAPH) || style.contains(Element.LIST) || style.contains(Element.POETRY)) {
        writeParagraph(content, builder, context, request, tokenIndex, tag, style, selected, hints);
      } else if (style.contains(Element.VERSE_NUMBER)) {
        writeVerse(content, builder, context, request, tokenIndex, hideEmpty, node, hints, hide1);
      } else if ((style.contains(Element.SECTION_HEADING) || style.contains(Element.MAJOR_TITLE)) && request.hasBookName()) {
        appendNoteEntry(builder, context, request, tag, style);
      } else if (tag.equals("c")) {
        endOpenBlock(builder, request);
        // When the next token is "cl", this item writes no lyric line, and the following "cl" item
        // is left to render instead.
        if (!tokenText(content, tokenIndex + 1).equals("cl")) {
          appendLyricLine(book, publication, chapter, builder, request, node);
        }
        request.clearBookName();
      } else if (tag.equals("cl") && !publication.isAudioOnly()) {
        appendClosingSection(builder, context, request);
      } else if (style.contains(Element.HORIZONTAL_LINE)) {
        appendHorizontalRule(builder, request);
      } else if (style.contains(Element.INVISIBLE)) {
        endOpenBlock(builder, request);
        request.clearBookName();
      } else if (style.contains(Element.SIDEBAR)) {
        writeSidebar(builder, context, request, node);
      } else if (style.contains(Element.TABLE)) {
        writeTableRow(content, builder, context, tokenIndex, request);
      } else if (style.contains(Element.VIDEO)) {
        writeTextLine(builder, context, request);
      } else if (style.contains(Element.BLANK_LINE)) {
        appendClosingBlock(builder, request, tag);
      } else if (style.contains(Element.LIST_ITEM_SETTINGS) && request.hasBookName()) {
        replaceVerseNumber(tag, request);
      } else if (style.contains(Element.LIST_ITEM)) {
        appendListItem(builder, request, tag);
      } else if (style.contains(Element.BLOCK)) {
        closeBlock(builder, request, tag);
      }

      // Only text that no branch cleared reaches this point. It goes through macro expansion,
      // optional label formatting and optional reference rendering, in that order.
      if (request.hasBookName()) {
        String pageItem = expandInlineMacros(request.getBook(), request.getChapter(), request.getBookName(), context, request);

        // Labels are applied only at phrase level, or once the request is complete.
        if (request.getOrder() == VerseRequestLevel.PHRASE_LEVEL || request.isComplete()) {
          RenderHint h = hints.getHint(request.getLabel());
          pageItem = formatLyricLine(pageItem, request.getLabelPrefix() + request.getLabel(), h, request);
        }

        if (shouldParseReferences(request)) {
          pageItem = renderRefs(pageItem, context, book, publication);
        }

        // currentClass is set by appendListItem. A list item tagged "d" has its text wrapped in a
        // span with that class.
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

        // In non-sidebar content, a hidden container is closed after its text unless the next tag
        // is "ip" or "im". This keeps a run of those items inside the same container.
        if (!content.hasMarker("Sidebar")) {
          String nextTag = tokenText(content, tokenIndex + 1);

          if (request.isHidden() && !(nextTag.equals("ip") || nextTag.equals("im"))) {
            appendIndent(builder, request, explanatoryTextCollapsible);
          }
        }
      }

      // The list item is closed only after its text has been appended, so the text ends up inside
      // the li element.
      if (style.contains(Element.LIST_ITEM)) {
        closeListItem(content, builder, tokenIndex, request);
      }
    }

    // The closing steps run in a fixed order: the pending paragraph div first, then the deferred
    // after-block content, then any open block div. This keeps the div nesting balanced.
    endPendingParagraph(builder, request);

    appendAfterBlocks(builder, context, request);

    endOpenBlock(builder, request);

    if (content.hasMarker("Chapter")) {
      renderAnyContent(RuleItem.BOTTOM, builder, context, request);
    }
  }

  /**
   * Closes two divs, or three when collapse is true. It then clears the hidden flag, so a second
   * call writes nothing.
   */
  private void appendIndent(StringBuilder output, final VerseRequest r, boolean collapse) {

    if (r.isHidden()) {
      output.append(HtmlConstants.NEWLINE);
      output.append(closeDivTag());
      output.append(closeDivTag());
      if (collapse) {
        output.append(closeDivTag());
      }
      r.setHidden(false);
    }
  }

  /**
   * True when ch occurs anywhere in sectionTitle. For example, with ".,;" a ',' counts.
   */
  private boolean isTrailingPunctuation(char ch) {
    return sectionTitle.indexOf(ch) >= 0;
  }

  /**
   * Replaces each figure match with rendered image HTML when figures are enabled, and runs
   * removeFigures on the result in both cases.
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
        // The pipe-split has two shapes. Exactly two parts with "=" in the second is attribute
        // form, read as "caption|src=... ref=...". Anything else is positional form.
        List<String> components = StringUtils.split(extractedText, '|');
        if (components != null) {
          if (components.size() == 2 && components.get(1).contains("=")) {
            caption = components.get(0);
            AttributeMap attributes = new AttributeMap(components.get(1), null);
            fileName = attributes.hasAttribute("src") ? attributes.getAttribute("src") : "";
            alt = attributes.hasAttribute("ref") ? attributes.getAttribute("ref") : "";
          } else {
            // In positional form, part 1 is the file name only if it names an image file. For
            // example, "a|pic.jpg|x|y|z|Cap|Alt" yields "pic.jpg", caption "Cap" and alt "Alt".
            if (components.size() <= 1 || !ImageFiles.isImage((fileName = components.get(1).trim()))) {
              fileName = "";
            }

            // Fall back to the first component that names an image file.
            if (StringUtils.isEmpty(fileName)) {
              for (String component : components) {
                String trimmed = component.trim();
                if (ImageFiles.isImage(trimmed)) {
                  fileName = trimmed;
                  break;
                }
              }
            }

            // Missing positions give an empty caption or alt instead of an index error.
            caption = components.size() > 5 ? components.get(5).trim() : "";
            alt = components.size() > 6 ? components.get(6).trim() : "";
          }
        } else {
          fileName = "";
          caption    = "";
          alt        = "";
        }

        // The text between the previous match and this one is passed to renderImage as context.
        // quoteReplacement keeps any '$' or '\' in the HTML literal.
        pageIndex.appendReplacement(sink, Matcher.quoteReplacement("" + renderImage(context, before, fileName, caption, alt, request)));
        pos = pageIndex.end();
      }
      pageIndex.appendTail(sink);
      s = sink.toString();
    }
    return removeFigures(s);
  }

  /**
   * The PWA script tag is added only for annotated HTML output. The other scripts go into a
   * separate buffer, so the script open and close tags are written only when that buffer is
   * non-empty.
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
   * The enabled flag tracks whether a block div is open. Clearing it makes repeated calls write at
   * most one closing div.
   */
  private void endOpenBlock(final StringBuilder output, final VerseRequest r) {
    if (r.isEnabled()) {
      appendCloseDiv(output);
      r.setEnabled(false);
    }
  }

  /**
   * True when ch occurs anywhere in chapterTitle.
   */
  private boolean isLeadingPunctuation(char ch) {
    return chapterTitle.indexOf(ch) >= 0;
  }

  /**
   * Replaces image file names ("foo.png") in free text with the anchor found by
   * {@link #findAnchor}, unless the text already links to that file.
   */
  private String linkImageFiles(String text) {
    // Matches a run that starts with a word character and ends in one of the listed image
    // extensions, in lower or upper case, such as "route.png".
    Pattern        imageTokenPattern = Pattern.compile("(\\w[\\w\\s-/:.]*)\\.(jpg|jpeg|JPG|JPEG|png|PNG|gif|GIF)");
    StringBuffer   result     = new StringBuffer(text.length());
    Matcher        matcher    = imageTokenPattern.matcher(text);

    while (matcher.find()) {
      String token       = matcher.group(0);

      // A match that is already the exact value of an href is not replaced. appendReplacement then
      // copies it later, together with the text around it.
      if (!text.contains("href=\"" + token + "\"")) {
        String replacement = findAnchor(StringUtils.normalizePath(token));
        // When no anchor is found, the replacement is empty, which removes the file name from the
        // text.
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
   * Writes the main footer first, then each extra footer whose text has not been seen yet, with hr
   * elements between them. If the main footer is empty, the first extra footer opens the div. For
   * example, a main footer "A" and entries yielding "A" and "B" give a div holding A, hr, B.
   * "footer-pane2" is added when book is a different object from the selected book.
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

    // The closing div is written only if some footer opened one.
    if (!labels.isEmpty()) {
      builder.append("</div>");
    }
  }

  /**
   * Closes the compact paragraph div at most once, in the same way endOpenBlock does.
   */
  private void endPendingParagraph(final StringBuilder output, final VerseRequest r) {
    if (r.isCompact()) {
      appendCloseDiv(output);
      r.setCompact(false);
    }
  }

  /**
   * Builds "[abbreviation-]<book index padded to 2>-<book code>-<chapter padded to 3>.html", with
   * "#v<verse>" appended when the reference has a verse. A null bible falls back to the reader's
   * first book.
   */
  private String buildChapterFileName(Bible bible, Reference verseId) {
    if (bible == null) {
      bible = book.getFirstBook();
    }

    String prefix2 = bible.getInfo().getAbbreviation();
    String result  = "";

    if (StringUtils.isNotEmpty(prefix2)) {
      result += prefix2 + "-";
    }

    result += StringUtils.padNumber(getVerseIndex(bible, verseId.getBookCode()), 2) + "-" + verseId.getBookCode() + "-" + StringUtils.padNumber(verseId.getChapterNumber(), 3) + ".html";
    if (verseId.hasVerseNumber()) {
      result += "#v" + verseId.getVerseNumber();
    }

    return result;
  }

  private boolean isBreakingChar(char ch) {
    return breakingChars.indexOf(ch) >= 0;
  }

  /**
   * The plain contains check skips the regex when neither "\rq" nor "\+rq" occurs. Group 3 is the
   * span's content, which gets references rendered and is wrapped in a span with class "rq". A
   * null group becomes an empty span.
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
   * Each note becomes an epub footnote aside whose id is the prefix plus a zero-based index, for
   * example "f0" and "f1". One fresh VerseRequest is shared by all the notes in the list.
   */
  private void appendFootnotes(List<TextNode> footnotes, String magicName, Bible book, Chapter chapter, StringBuilder sink) {
    VerseRequest r =  new VerseRequest();
    int          idx = 0;

    for (TextNode footnote : footnotes) {
      String s = magicName + idx;
      sink.append(HtmlConstants.NEWLINE);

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
   * Runs only when the reversed flag is set, and clears the flag first so the deferred content is
   * written once.
   */
  private void appendAfterBlocks(StringBuilder output, StyleContext context, VerseRequest request) {
    if (request.isReversed()) {
      request.setReversed(false);

      appendAnnotations(output, context, request);

      if (request.isMultiline()) {
        endOpenBlock(output, request);
        appendVerseByVerse(output, context, request);
        appendCloseDiv(output);
        // Toggles the level between 1 and 2: 1 gives 2, 2 gives 1, and 0 gives 1.
        request.setLevel((request.getLevel() % 2 + 1));
      } else if (request.isFullText()) {
        endOpenBlock(output, request);
      }

      // The open-block state is read before the AFTER rules run. If those rules render content
      // while a block was open, a fresh "p" div is opened and marked enabled, so the later
      // endOpenBlock still has a div to close.
      boolean enabled = request.isEnabled();
      if (renderAnyContent(RuleItem.AFTER, output, context, request) && enabled) {
        openClassDiv(output, "p");
        request.setEnabled(true);
      }
    }
  }

  /**
   * Returns true for every input, including null.
   */
  private boolean acceptsAll(String auxEntry) {
    return true;
  }

  /**
   * Replaces each jump marker with its text (group 3), linked when the attributes give a usable
   * target. Group 5 is parsed with "link-href" as the default attribute name.
   */
  private String expandJumpLinks(Bible book, String markup, StyleContext style) {
    if (markup.contains("\\jmp") || markup.contains("\\+jmp")) {
      Matcher   contentIterator = getJumpPattern().matcher(markup);
      StringBuffer          sink                      = new StringBuffer(markup.length());

      while (contentIterator.find()) {
        String kind = contentIterator.group(3) != null ? contentIterator.group(3) : "";

        AttributeMap attributes   = new AttributeMap(contentIterator.group(5), "link-href");

        if (!attributes.isEmpty()) {
          String ref  = attributes.getAttribute("link-href");
          attributes.getAttribute("link-id");
          attributes.getAttribute("link-title");

          // Targets that are empty, that start with "#", or that name an image file leave the
          // plain text as the replacement, with no link.
          if (StringUtils.isNotEmpty(ref) && !ref.startsWith("#") && !isImageFile(ref)) {

            // For "prj:" targets, everything before the first space, prefix included, goes to
            // findBook, and the rest is parsed as the reference. For example, "prj:abc 3" looks up
            // "prj:abc" and parses "3". The book's code is set on the reference only when the
            // lookup succeeds.
            if (ref.startsWith("prj:") && ref.indexOf(' ') >= 0) {
              int space = ref.indexOf(' ');
              String bookCode  = ref.substring(0, space);
              Bible  bookRef   = this.book.findBook(bookCode);
              ref = ref.substring(space + 1);
              Reference verseId = new Reference(ref);
              if (bookRef != null) {
                verseId.setBibleCode(bookRef.getCode());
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

        // The whole marker is replaced by kind, so the marker syntax is always dropped, even when
        // no link was built.
        contentIterator.appendReplacement(sink, Matcher.quoteReplacement(kind));
      }
      contentIterator.appendTail(sink);
      markup = sink.toString();
    }

    return markup;
  }

  /**
   * Writes a spacer div, then the footnote asides with prefix "f", then the endnotes with prefix
   * "e" when the content has any.
   */
  private void appendNoteSections(Bible book, Chapter chapter, StringBuilder sink) {
    sink.append(HtmlConstants.NEWLINE);
    sink.append("<div>&#160;</div>");
    sink.append(HtmlConstants.NEWLINE);
    appendFootnotes(chapter.getContent().getFootnotes(), "f", book, chapter, sink);
    if (chapter.getContent().hasEndnotes()) {
      appendFootnotes(chapter.getContent().getEndnotes(), "e", book, chapter, sink);
    }
  }

  /**
   * Escapes regular expression metacharacters in {@link #hyphen}.
   */
  private void escapeHyphen() {
    // Backslashes are escaped first, so the backslashes added by the later replacements are not
    // doubled again. For example, "a.b" becomes "a\.b".
    hyphen = hyphen.replace("\\", "\\\\")
      .replace("+", "\\+")
      .replace(".", "\\.")
      .replace("?", "\\?")
      .replace("*", "\\*")
      .replace("^", "\\^")
      .replace("$", "\\$")
      .replace("(", "\\(")
      .replace(")", "\\)")
      .replace("[", "\\[")
      .replace("]", "\\]");
  }

  /**
   * Inline items count as inline paragraphs except section headings and the normalized tags "qa",
   * "qd", "sp" and "d".
   */
  private boolean isInlineParagraph(ParagraphItem item, EnumSet styles) {
    String tag = StringUtils.normalizeTag(item.getTag());
    return item.isInline() &&
      !styles.contains(Element.SECTION_HEADING) &&
      !tag.equals("qa") &&
      !tag.equals("qd") &&
      !tag.equals("sp") &&
      !tag.equals("d")  ;
  }

  /**
   * Converts "\zbr" markers to HTML line breaks.
   */
  private String replaceLineBreakMarkers(String text) {
    // The regex matches a literal backslash followed by "zbr". For example, "a\zbrb" becomes
    // "a<br/>b".
    return text.replaceAll("\\\\zbr", "<br/>");
  }

  private void setupPageDefault() {
    setupPage(book.getFirstBook());
  }

  private String renderCrossRefTarget(ResourceNode node, StyleContext context, Bible bible, VerseRequest request) {
    return renderCharacterSpan(node, context, bible, getCrossRefLabel(), "xt", request);
  }

  /**
   * Collects the visible artworks that have a placement matching the chapter.
   */
  private AssetList collectIllustrations(Bible book, Publication publication, Chapter chapter) {
    // Adds an artwork once for each placement that matches, so an artwork with two matching
    // placements appears twice. Artworks come from this.book's definition, not from the book
    // argument. A null publication or chapter yields an empty list.
    AssetList illustration = new AssetList("illustration");

    if (publication != null && chapter != null) {
      ArrayList items = this.book.getDefinition().getArtworks();
      for (Object item : items) {
        Artwork artwork = (Artwork) item;
        if (artwork.isVisible()) {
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
   * Inline text is allowed unless the styles include a reference, section heading, illustration or
   * video.
   */
  private boolean allowsInlineText(EnumSet styles) {
    return !styles.contains(Element.REFERENCE) &&
      !styles.contains(Element.SECTION_HEADING) &&
      !styles.contains(Element.ILLUSTRATION) &&
      !styles.contains(Element.VIDEO);
  }

  /**
   * Keeps a stack of open list element names and a parallel stack of next item numbers, one entry
   * per nesting level. Deeper lists are closed, and missing levels are opened as ol when the tag
   * contains "o" anywhere, otherwise as ul. A list that is already open keeps its kind.
   */
  private void appendListItem(StringBuilder output, VerseRequest request, String tag) {
    endPendingParagraph(output, request);
    endOpenBlock(output, request);
    // The level is the tag's trailing number, and 0 is treated as level 1.
    int levelNum = StringUtils.trailingNumber(tag);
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

    // Numbering for levels deeper than this one is discarded. New levels start at 1.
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
        // The start attribute lets an ordered list that is reopened after an interruption continue
        // from its saved count. For example, starting from empty stacks, an ordered level-2 item
        // opens two ol elements with start 1 and writes li class "oli2". A following level-1 item
        // closes one ol and writes "oli1".
        int olCounter = counterStack.get(tagStack.size() - 1);
        output.append(HtmlConstants.NEWLINE);
        output.append("<ol start=\"");
        output.append(olCounter);
        output.append("\"");
        output.append(styleClass);
        output.append(">");
      } else {
        tagStack.add("ul");
        String listNesting    = "ul" + levelNum;
        String styleClass = " class=\"" + listNesting + "\"";
        output.append(HtmlConstants.NEWLINE);
        output.append("<ul");
        output.append(styleClass);
        output.append(">");
      }
    }
    String styleClass = " class=\"" + (ordered ? "oli" : "uli") + levelNum + "\"";

    output.append(HtmlConstants.NEWLINE);
    output.append("  <li");
    output.append(styleClass);
    output.append(">");

    if (request.getOrder() == VerseRequestLevel.PHRASE_LEVEL) {
      appendTextDiv(output, VerseWriter.format(request.getLabel(), request.getTitleText()), null, request);
    }

    int last = levelNum - 1;
    // Increments this level's counter after its item is written, so the next item or reopened list
    // starts from the following number.
    counterStack.set(last, counterStack.get(last) + 1); // Auto increment order
    // Stored so renderSection can wrap this item's text in a span when the tag is "d".
    currentClass = tag;
    request.setSorted(false);
  }

  /**
   * The fade script is always written. The video script, preceded by a blank line, is written only
   * when the reader has scripts.
   */
  protected void appendHeader(StringBuilder builder) {
    writeFadeScript(builder);
    if (!book.getScripts().isEmpty()) {
      appendLine(builder, "");
      writeVideoScript(builder);
    }
  }

  public String getChapterId() {
    return chapterId;
  }

  @Override
  protected String resolveLink(String text, String link) {
    // Links starting with "r-" are formatted as they are, without being parsed as references.
    if (link.startsWith("r-")) {
      return formatLink(link, text);
    }

    Reference verseId = new Reference(link);
    Bible     book         = currentBook2 != null ? currentBook2 : this.book.getSelectedBook();

    // When the reference is visible in the chosen book, the link is built there. If that link
    // comes out empty, the method returns null without trying other books.
    if (isReferenceVisible(verseId, book)) {
      link = buildCrossRefLink(book, verseId, linkContext);
      if (StringUtils.isNotEmpty(link)) {
        return formatLink(link, text);
      }

    } else if (!verseId.isBookOnly()) {
      // Use the first book in which the reference is visible.
      Iterator iterator = this.book.getBooks().iterator();
      Bible bookBean;
      do {
        if (!iterator.hasNext()) {
          return null;
        }
        bookBean = (Bible) iterator.next();
      } while (!isReferenceVisible(verseId, bookBean));

      link = buildCrossRefLink(bookBean, verseId, linkContext);
      if (StringUtils.isNotEmpty(link)) {
        return formatLink(link, text);
      }
    }

    return null;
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
        // A range is flushed when the current chapter is reached or when a gap was found.
        // Otherwise lastChapter carries the end forward into the next iteration.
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
    // Base name "[prefix-]<index padded to 2>-<book id>-", to which a chapter part is added later.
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

  public boolean hasLaunchIcon() {
    return launchIcon;
  }

  public String getAuthorHtml() {
    return authorText;
  }

  /**
   * Right-to-left when the layout setting "layout-direction" is 1. The argument 0 is passed as the
   * fallback.
   */
  public boolean hasRtlDirection() {
    return book.getSettings().getLayoutSettings().getInt("layout-direction", 0) == 1;
  }

  public String getCopyrightHtml() {
    return copyrightText;
  }
}
