/*
 * Turns a chapter, a publication's introduction or a popup for one scripture reference into an
 * HTML body string. Body class, toolbars, picture-story image, section lines, verse or content
 * block, notes, footers and scripts are chosen from the output format and the publication
 * settings. It also writes JavaScript: a Popcorn timing array for verse audio, a start/stop clamp
 * for the audio element, notes data and plan-progress click handlers. replaceReferences rewrites
 * regex-matched scripture references into cross-reference links and records each Reference in
 * SearchResults, and replaceLinkTerms runs it again for unresolved book names. writeAudioTimings
 * sets footnoteCount and audioStopMs and writeAudioScript reads them, so the timings must be
 * written first; tableOpen carries over between consecutive writeTableRow calls.
 */
package app.booklist;

import app.html.HtmlRenderer;
import app.html.OutputFormat;
import app.publication.Bible;
import app.publication.BookInfo;
import app.publication.Chapter;
import app.publication.LevelMap;
import app.publication.ParagraphState;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.SectionItem;
import app.publication.StudyBible;
import app.publication.StyleContext;
import app.publication.VerseFilter;
import app.publication.VerseWriter;
import app.theme.AppSettings;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import layout.BoxType;
import search.SearchResults;
import util.NumberParser;
import util.StringUtils;

public class ChapterHtmlRenderer extends MarkupProcessor
{
   /**
    * Orders strings by descending length, so longer strings sort first; equal lengths compare as 0
    * and keep their list order under the stable Collections.sort.
    */
   public static class LongestFirstComparator implements Comparator
   {
      @Override
      public int compare(Object o1, Object o2)
      {
         // Any element that is not a String makes these casts throw ClassCastException.
         String string1 = (String)o1;
         String string2 = (String)o2;

         return compareByLength(string1, string2);
      }

      /**
       * Returns -1 when string1 is longer, 1 when it is shorter, and 0 otherwise. For example
       * "Song" against "Job" gives -1, so "Song" sorts ahead of "Job".
       */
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

   private ScriptureReader book;
   private String breakingChars;
   /**
    * Stop time in ms of the last timing entry kept for a single-file publication; writeAudioScript
    * emits it as stopTime.
    */
   private int audioStopMs;
   /**
    * Holds the start time in ms of the first timing entry kept for a single-file publication. It
    * is -1 until one is kept, and writeAudioScript emits it as startTime.
    */
   private int footnoteCount;
   /**
    * Compared with the chapter range separator in replaceReferences; when it is "-", a U+2011
    * separator is treated as "-".
    */
   private String hyphen;
   /**
    * Placed between chapter and verse when a chapter:verse reference is rebuilt as link text, and
    * it selects the renderFootnotes branch.
    */
   private String chapterSeparator;
   /**
    * A chapter-only reference whose separator equals this value, in a book with more than one
    * chapter, is treated as a chapter range.
    */
   private String chapterRangeSeparator;
   private boolean inlineStyles;
   private List crossRefMarkers;
   /**
    * Supplies the body "direction" style and the renumberBooks mode that getBodyClass tests.
    */
   private AppSettings document;

   /**
    * True while a table opened by writeTableRow still needs its closing tag, so consecutive "tr"
    * items share one table.
    */
   private boolean tableOpen = false;

   /**
    * Emits a jQuery window-load handler that builds a Popcorn timings array from the chapter's
    * text-source entries and passes it to initAudioTimings. Nothing is written when there are no
    * entries.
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

      // Resets the shared audio bounds; -1 means no start time has been recorded yet.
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

         // In single-file output the indexer can hold entries for other chapters, and those are
         // skipped.
         if (singlePub && (verseIndex.getChapter() != chapter.getNumber()))
         {
            continue;
         }

         int startMs = verseIndex.getStartMs();
         // When an entry has no end time later than its start, playback runs 10 seconds past the
         // start.
         int stopMs = startMs + 10000;

         if (verseIndex.getEndMs() > verseIndex.getStartMs())
         {
            // Ends 250 ms early but never before the start. Start 4000 and end 9000 gives 8750;
            // start 4000 and end 4100 gives max(3850, 4000) = 4000.
            stopMs = Math.max(verseIndex.getEndMs() - 250, verseIndex.getStartMs());
         }

         // The first kept entry fixes the start and each kept entry overwrites the stop, so after
         // the loop they span the chapter's first to last verse.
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
         // Each label is passed through toCssId so it matches the element ids used in the markup.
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
    * Builds the whole body element for one chapter. Its shape depends on whether the output is
    * browser HTML, EPUB or neither, and on whether the chapter is a content page.
    */
   private String renderBody(Bible bible, Publication publication, Chapter chapter)
   {
      boolean isHtmlBrowserFile = (m_outputType == OutputFormat.HTML);
      boolean isEpubChapterHtml = (m_outputType == OutputFormat.EPUB);

      StringBuilder buf = new StringBuilder();
      buf.setLength(0);

      loadAudioPhraseEndChars(bible, publication);

      StyleContext chapterStyles = chapter.getStyleContext();
      // Empties the chapter's style context before anything is rendered into it, so it holds only
      // what this render adds.
      chapterStyles.clear();

      String bodyClass = getBodyClass(publication);
      // The dir attribute is taken from the "direction" value of the body style in the settings.
      String direction = " dir=\"" + document.getStyles().select("body").get("direction") + "\"";
      String langCode = langAttribute(bible, publication);

      buf.append("<body class=\"").append(bodyClass).append("\"");
      buf.append(direction).append(langCode).append(">").append(HtmlRenderer.NEWLINE);
      buf.append(HtmlRenderer.NEWLINE);

      // Only browser HTML gets toolbars and a content div; the div is closed after the footers.
      if (isHtmlBrowserFile)
      {
         appendTopToolbar(buf, publication, chapter);
         buf.append("<div id=\"content\">").append(HtmlRenderer.NEWLINE);
      }

      // The picture-story image is written only for HTML or EPUB output, in picture-story mode,
      // and when the chapter has an image.
      if ((isHtmlBrowserFile || isEpubChapterHtml)
         && publication.isPictureStoryMode() && chapter.hasImage())
      {
         String imgPath = resolveResource(chapter.getImagePath(), bible, publication);
         buf.append("<img src=\"").append(imgPath).append("\" />");
         buf.append(HtmlRenderer.NEWLINE);
      }

      finishRender(chapter.getStyleContext());

      // Section lines come before the text only for chapter numbers 1 or lower, and they use a
      // fresh VerseRequest.
      if (chapter.getNumber() <= 1)
      {
         VerseRequest request = new VerseRequest();
         appendSectionLines(bible, publication, buf, chapter.getStyleContext(), request);
      }

      if (chapter.isContentPage())
      {
         writeContent(bible, publication, buf);
      }
      else
      {
         appendVerseBlock(bible, publication, chapter, buf);
      }

      // Note sections are appended only when inline styles are in use.
      if (hasInlineStyles())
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

      // The selection script, inside its own script tags, is added only for one-column layout.
      if (isOneColumn())
      {
         writeScriptOpen(buf);
         writeSelectionScript(buf);
         writeScriptClose(buf);
      }

      appendScripts(buf);

      // The closing body tag goes last, after every script.
      String str = buf.append("</body>").toString();
      return str;
   }

   private String vspLabel()
   {
      return buildSpan("vsp", vspValue);
   }

   /**
    * TOP and BOTTOM boxes are always allowed. BEFORE and AFTER are allowed only when the filter
    * accepts the request's start verse, and any other type is refused.
    */
   private boolean isInsertionAllowed(BoxType type, VerseFilter filter, Reference request)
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
    * Replaces each match of p in input with link markup. Group 0 is the whole match, groups 1 and
    * 13 are the text before and after it, and group 2 is the book name. Groups 3 to 8 hold a
    * chapter:verse range and groups 9 to 12 a chapter-only reference. bookId carries over between
    * matches, so a bare chapter number resolves against the book named before it.
    */
   private String replaceReferences(Pattern p, String input, StyleContext styles,
      SearchResults results, Bible bible, Publication publication, String optTerm)
   {
      Matcher mc = p.matcher(input);
      StringBuffer buf = new StringBuffer(input.length());
      // The starting book is the publication's book, or "" when there is no publication.
      String bookId = ((publication != null) ? publication.getBookId() : "");

      while (mc.find())
      {
         // A match that is only an integer is a bare chapter number that continues the previous
         // book.
         boolean isChapterVerse = StringUtils.isInteger(mc.group(0));
         String bookName = mc.group(2);
         String prevBookId = null;

         if (!isChapterVerse)
         {
            if (StringUtils.isNotEmpty(bookName))
            {
               // If the name lookup fails, a caller-supplied optTerm is present and the bible
               // knows the name, the name itself is used as the book id.
               bookId = bible.lookupBookName(bookName);

               if ((bookId == null) && StringUtils.isNotEmpty(optTerm) && bible.isKnownBook(bookName))
               {
                  bookId = bookName;
               }

               // Before replaceLinkTerms sets the stopped flag, a name shared by more than one
               // book is dropped, and each unresolved name is queued in the highlights for that
               // later pass.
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
               // No book name on the final pattern pass: the current book is kept, and the empty
               // name leaves no prefix in the link text.
               prevBookId = bookId;
               bookName = "";
            }
            else
            {
               // No book name on an earlier pass: bookId is cleared, so this match is left as it
               // is until the final pass.
               prevBookId = bookId;
               bookId = null;
            }
         }
         else
         {
            // A bare chapter number remembers the current book and goes to the prevBookId branch
            // below.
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
               // The trailing space separates the book name from the chapter in the rebuilt link
               // text.
               bookName += " ";
            }

            String preRef = StringUtils.nullToEmpty(mc.group(1));
            String postRef = StringUtils.nullToEmpty(mc.group(13));
            String ref;

            // Chapter:verse range. With chapterSeparator ":" and groups 4 to 8 equal to "1", "2",
            // "-", "3", "4", the link text becomes "Gen 1:2-3:4" after a "Gen " prefix.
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
               x.setEndChapter(endChapNbr);
               x.setEndVerse(endVerse);
               results.addResult(x);
               String s = chapterSeparator;
               String textRef = preRef + bookName + startChap + s + startVerse + rangeSep + endChap + s + endVerse + postRef;
               String link = buildCrossRefLink(bible, x, styles);
               ref = formatLinkWithTitle(link, textRef, optTerm);
            }
            else if (mc.group(9) != null)
            {
               // Chapter-only form: group 10 is the first number, group 11 the separator and group
               // 12 the optional second number.
               String startChap = mc.group(10);
               int chapNbr = NumberParser.parseNumber(startChap);
               String sep1 = StringUtils.nullToEmpty(mc.group(11));
               // A non-breaking hyphen separator becomes "-" when hyphen is "-", so the
               // comparisons below treat them alike.
               if (sep1.equals("\u2011") && hyphen.equals("-"))
               {
                  sep1 = "-";
               }

               String endChap = mc.group(12);
               // In a single-chapter book the numbers are verses of chapter 1. For "3", hyphen,
               // "5" the text becomes endChap "3-5" with an empty startChap and chapNbr 1; with
               // any other separator only "5" is kept.
               int x = BookInfo.chapterCount(bookId);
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

               if (endChap == null)
               {
                  // No second number, so the link points to the whole chapter with an empty verse.
                  Reference y = new Reference(bookId, chapNbr, "");
                  results.addResult(y);
                  String s = preRef + bookName + startChap + postRef;
                  String link = buildCrossRefLink(bible, y, styles);
                  ref = formatLinkWithTitle(link, s, optTerm);
               }
               else if (sep1.equals(chapterRangeSeparator) && (x > 1))
               {
                  // A chapter range in a multi-chapter book is passed on with both numbers joined
                  // by the range separator.
                  ref = buildReferenceLinks
                     (input, styles, results, bible, optTerm, bookId, bookName, preRef, postRef, startChap + chapterRangeSeparator + endChap);
               }
               else if (sep1.equals(chapterSeparator) || (x == 1))
               {
                  // A chapter-separator pair, or any pair in a single-chapter book, is rendered by
                  // renderFootnotes.
                  ref = renderFootnotes
                     (input, styles, results, bible, optTerm, bookId, bookName, preRef, postRef, startChap, chapNbr, endChap);
               }
               else
               {
                  // Any other separator leaves the text of group 9 unchanged.
                  ref = mc.group(9);
               }
            }
            else
            {
               // If neither reference form matched, the whole match is replaced with an empty
               // string.
               ref = "";
            }

            // quoteReplacement keeps "$" and "\" in the generated markup from being read as group
            // references.
            mc.appendReplacement(buf, Matcher.quoteReplacement(ref));
         }
         else
         {
            String term = optTerm;

            // A bare chapter number after a known book is linked only if that book has that many
            // chapters; for example "5" after a four-chapter book is not linked.
            if (isChapterVerse && StringUtils.isNotEmpty(prevBookId))
            {
               int chapNbr = StringUtils.parseInt(mc.group(0));
               String ref;

               if (chapNbr <= BookInfo.chapterCount(prevBookId))
               {
                  Reference y = new Reference(prevBookId, chapNbr, "");
                  results.addResult(y);
                  String s = Integer.toString(chapNbr);
                  String link = buildCrossRefLink(bible, y, styles);
                  ref = formatLinkWithTitle(link, s, optTerm);
               }
               else
               {
                  // When the number is not linked, the match is replaced by optTerm if one is
                  // given and is otherwise kept.
                  ref = StringUtils.isNotEmpty(optTerm) ? term : mc.group(0);
               }

               mc.appendReplacement(buf, Matcher.quoteReplacement(ref));
            }
            else
            {
               mc.appendReplacement(buf, Matcher.quoteReplacement(
                  StringUtils.isNotEmpty(optTerm) ? term : mc.group(0)));
            }

            // Restores the earlier book so the next match keeps the same book context.
            bookId = prevBookId;
         }
      }

      mc.appendTail(buf);
      return buf.toString();
   }

   /**
    * Writes script that moves the audio element to startTime once it can play through, and pauses
    * and rewinds when playback passes stopTime. It relies on the values set by writeAudioTimings
    * and writes nothing when no positive start exists outside single-file mode.
    */
   private void writeAudioScript(StringBuilder buf, Publication publication)
   {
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
    * Renders the publication's introduction chapter as a full body.
    */
   private String renderDefault(Bible bible, Publication publication)
   {
      Chapter chapter = publication.getIntroduction();
      String body = renderBody(bible, publication, chapter);
      return body;
   }

   /**
    * Scans from the start up to offset for the last '<' and the last '>', and reports whether the
    * '<' is later. For "<a href" at offset 3, lastOpen is 0 and lastClose is -1, so the result is
    * true. Each call costs time linear in offset.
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

   private void writeSidebar(StringBuilder buf, StyleContext styles,
      VerseRequest request, SectionItem sectionItem)
   {
      // Any open paragraph and block are closed before the sidebar markup starts.
      endPendingParagraph(buf, request);
      endOpenBlock(buf, request);

      if (sectionItem instanceof StudyBible)
      {
         StudyBible section = (StudyBible) sectionItem;
         final String sectionType = "study-bible";

         // The heading label is empty when sidebars are not collapsible. Otherwise it is the
         // section title, or "..." when there is no title.
         boolean isCollapsible = request.getBible().getSettings().isEnabled
            ("study-bible-sidebars-collapsible");

         String label;
         if (!isCollapsible)
         {
            label = "";
         }
         else if (section.hasTitle())
         {
            label = section.getTitle();
         }
         else
         {
            label = "...";
         }

         appendResourceBlock(buf, request, label, isCollapsible, sectionType);

         ParagraphState paragraphs = section.getParagraphs();
         renderSection(paragraphs, request.getBible(), request.getPublication(), null, buf, styles);

         appendIndent(buf, request, isCollapsible);
      }

      // The request is marked done and reset for every item, even one that is not a StudyBible and
      // wrote nothing.
      request.setDone(true);
      request.reset();
   }

   /**
    * Builds the body of a scripture popup: an optional launch icon, a reference title, then the
    * referenced verses gathered into a fresh ParagraphState.
    */
   private String renderPopup(Bible bible, Reference ref, StyleContext styles)
   {
      StringBuilder buf = new StringBuilder();
      buf.setLength(0);

      finishRender(styles);

      Publication publication = bible.getPublication(ref.getBookId());
      Chapter chapter = null;

      if (publication != null)
      {
         chapter = publication.getChapter(ref.getChapter());
      }

      ParagraphState paragraphs = new ParagraphState();

      if (chapter != null)
      {
         // For a multi-chapter reference, the first chapter is rendered from the start verse to
         // its last verse. Following chapters are rendered whole (0, 0) until the end chapter,
         // which stops at the end verse. The walk also stops when chapters run out or chapNbr
         // reaches headingLevel().
         if (ref.isMultiChapter())
         {
            Chapter last = chapter;

            int endVerseNbr = StringUtils.parseInt(chapter.getLastVerse());
            renderRange(chapter, paragraphs, ref.getStartVerse(), endVerseNbr);

            boolean rendered = false;
            int chapNbr = 1;

            while (!rendered && (chapNbr < headingLevel()))
            {
               Chapter next = publication.getNextChapter(last);
               if (next == null)
               {
                  break;
               }

               if (next.getNumber() == ref.getEndChapter())
               {
                  rendered = true;
                  renderRange(next, paragraphs, 0, ref.getEndVerse());
               }
               else
               {
                  renderRange(next, paragraphs, 0, 0);
               }

               last = next;
               chapNbr++;
            }
         }
         else
         {
            // An end verse of 0 or less means only the start verse, so start 3 with end 0 renders
            // 3 to 3.
            int endVerseNbr = ref.getEndVerse() > 0 ? ref.getEndVerse() : ref.getStartVerse();
            renderRange(chapter, paragraphs, ref.getStartVerse(), endVerseNbr);
         }

         trimTrailingHeadings(paragraphs);
      }

      buf.append("<body class=\"").append("scrpopup").append("\">");

      if (hasLaunchIcon())
      {
         // The launch link target is "L-" plus the index the styles' indexer gives the reference.
         int linkIndex = styles.getIndexer().index(ref);

         appendLine(buf, openDivWithId("icon-launch " + floatClass(), null));

         final String iconUrl = launchIconUrl();
         String img = "<img src=\"" + iconUrl + "\" />";
         appendLine(buf, "<a href=\"L-" + linkIndex + "\">" + img + "</a>");
         appendLine(buf, closeDivTag());
      }

      String bookName = book.formatReference(bible, ref);
      String refLabel = buildSpan("ref", bookName);
      String refTitle = buildDivBlock("ref", null, refLabel);

      buf.append(refTitle);

      loadAudioPhraseEndChars(bible, publication);

      // With no verses collected, the popup holds only the reference title.
      if (!paragraphs.isEmpty())
      {
         renderSection(paragraphs, bible, publication, chapter, buf, styles);
      }

      String body = buf.append("</body>").toString();

      return body;
   }

   /**
    * Replaces each "\v N" or "\v N-M" marker with the verse-number markup from appendVerseNumber.
    * For "\v 3-4 text" the location passed on is "3-4". The contains check skips the regex when no
    * marker is present.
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

   private void writeNotes(StringBuilder buf, Bible bible, StyleContext styles)
   {
      // Footnotes (F), endnotes (E) and cross-references (X) share one heading comment, and
      // endnotes go into the same "footnotes" data as footnotes. Glossary entries (G) are written
      // separately, whether or not any notes exist.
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
    * The checks run in order: browser HTML is always "browser", whatever the other settings; then
    * verse-by-verse mode, then picture story, and otherwise "single".
    */
   private String getBodyClass(Publication publication)
   {
      boolean isHtml = (m_outputType == OutputFormat.HTML);

      String bodyClass;

      if (isHtml)
      {
         bodyClass = "browser";
      }
      else if (document.renumberBooks() == DataSource.VERSE_BY_VERSE)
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
    * Turns one table-row item's \tc and \th markers into td cells. It opens a table if none is
    * open and closes it when the next item is missing or is not a "tr".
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

      String content = request.getText();
      // Group 1 is the whole marker such as "tc2-3", groups 2 and 3 are single-digit start and end
      // columns, and group 4 is the cell text up to the next "\t" or the end. "\tc1 Name\tc2-3
      // Total" gives a "tc1" cell and a "tc2" cell with colspan 2.
      String regex = "\\\\((?:t[c|h]r?(\\d))(?:-(\\d))?)(.*?)(?=$|\\\\t)";
      Matcher mc = compileLinkPattern(regex).matcher(content);
      StringBuffer formatted = new StringBuffer(request.getText().length());

      int startCol, endCol;

      while (mc.find())
      {
         String tag = mc.group(1);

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
         // Inline macros are expanded before verse markers, and references are linked last if the
         // request allows it.
         cell = expandVerseRefs(expandInlineMacros(request.getBible(), request.getPublication(), cell, styles, request), request);

         if (shouldParseReferences(request))
         {
            cell = renderRefs(cell, styles, request.getBible(), request.getPublication());
         }

         String span;

         if (endCol > startCol)
         {
            int colSpan = endCol - startCol + 1;
            span = " colspan=\"" + colSpan + "\"";
            // Removes the "-N" column suffix so the class names the first column only, for example
            // "tc2".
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

      SectionItem next;
      // Looks ahead one item to decide whether this row ends the table.
      if (index < (paragraphs.size() - 1))
      {
         next = (SectionItem) paragraphs.get(index + 1);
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

      request.setDone(true);
      request.reset();
   }

   private void writePlanProgressScript(StringBuilder buf)
   {
      // Emitted only when the book has highlights. Each click climbs from the clicked element to
      // the nearest ancestor with a non-empty id and navigates to that id.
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
    * With an index, returns the 1-based position of the address, or 0 when it is absent. Without
    * one, returns the count of verse links for the address plus 1.
    */
   private int getVerseIndex(Bible bible, String chapVsAddress)
   {
      int verseIndex;

      if (bible.hasIndex())
      {
         verseIndex = bible.getIndex().indexOf(chapVsAddress);
         if (verseIndex >= 0)
         {
            verseIndex++;
         }
         else
         {
            verseIndex = 0;
         }
      }
      else
      {
         verseIndex = bible.countVerseLinks(chapVsAddress) + 1;
      }

      return verseIndex;
   }

   private boolean isImageFile(String path)
   {
      // Only png, jpg and jpeg extensions count, in any letter case.
      String ext = StringUtils.getExtension(path);
      boolean isImage = (ext.equalsIgnoreCase("png")
         || ext.equalsIgnoreCase("jpg") || ext.equalsIgnoreCase("jpeg"));
      return isImage;
   }

   /**
    * Second pass over the queued unresolved book names. For each name, its reference strings are
    * sorted longest first and each becomes a pattern with escaped dots and a "\w" alternative,
    * which is then applied through replaceReferences.
    */
   private String replaceLinkTerms(StyleContext styles, Bible bible,
      Publication publication, String optTerm, String input, SearchResults results)
   {
      // Duplicates are removed so each name is processed once.
      StringUtils.removeDuplicates(results.getHighlights());

      // Setting stopped makes replaceReferences stop queuing names and stop dropping ambiguous
      // ones during this pass.
      results.setStopped(true);
      LongestFirstComparator comp = new LongestFirstComparator();
      Iterator termIter = results.getHighlights().iterator();

      while (termIter.hasNext())
      {
         String term = (String) termIter.next();

         List refs = bible.getReferencesFor(term);
         // Longest first means a longer form is replaced before any shorter form that is its
         // prefix.
         Collections.sort(refs, comp);
         Iterator refIter = refs.iterator();

         int index = 0;
         while (refIter.hasNext())
         {
            String ref = (String) refIter.next();

            String pattern = ref.replace(".", "\\.") + "|\\w";
            Pattern p = buildReferencePattern(pattern, bible);

            // Finished is true only for a name's last reference string, and on that pass a match
            // without a book name keeps the current book.
            results.setFinished((index == (refs.size() - 1)));
            input = replaceReferences(p, input, styles, results, bible, publication, optTerm);
            index++;
         }
      }

      return input;
   }

}
