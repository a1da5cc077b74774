/*
 * Turns a Chapter into a list of USFM text lines. convertChapter writes a \c line for numbered
 * chapters, then passes each UsfmLine to appendLineText. That method rewrites the line's inline
 * tag markup with regex passes in a fixed order: char styles, references, notes, figures, optional
 * breaks and unmatched tags, and verses last. The verse pass puts a newline before each \v marker,
 * so addMarkedLines can split the result and give the line's marker to the first piece only. The
 * compiled patterns are shared fields, and each method keeps its matcher local.
 */
package app.zalnolio;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.zalnolio.xml.Attribute;
import app.zalnolio.xml.Element;
import app.util.StringUtils;

/**
 * Converts chapter markup into USFM lines.
 */
public class UsfmConverter {
  
  /**
   * Matches either an opening char tag, capturing its attribute text in group 1, or a bare closing
   * tag, which has no group 1.
   */
  private final Pattern charPattern = Pattern.compile("<char (.*?)>|</char>");
  private final Pattern notePattern = Pattern.compile("<note (.*?)>(.*?)</note>");
  private final Pattern refPattern = Pattern.compile("<ref loc=\"(.*?)\".*?>(.*?)</ref>");
  /**
   * Group 1 is the verse number, which may be a range or list: number="3-5" or number="3a,4" gives
   * group 1 "3-5" or "3a,4". Group 3 captures the style, which is not used afterwards.
   */
  private final Pattern versePattern = Pattern.compile("<verse number=\"([0-9]+\\w?(\\u200F?[\\-,\\u2011][0-9]+\\w?)*)\" style=\"([a-z]+)\".*?/>");
  /**
   * Verse end tags carrying an eid are matched only to be removed.
   */
  private final Pattern verseEidPattern = Pattern.compile("<verse eid=\".*?\".*?/>");
  private final Pattern figurePattern = Pattern.compile("<figure (.*?)>(.*?)</figure>");
  private final Pattern unmatchedPattern = Pattern.compile("<unmatched (.*?)/>");

  /**
   * Splits the text on newlines. The first piece carries the marker: joined with a space, or the
   * marker alone if that piece is empty. Text that begins with "\v " instead puts the marker on
   * its own line before that piece. Each later piece is added unchanged. With marker p, "Hi\n\v 2
   * Yo" gives "\p Hi" and "\v 2 Yo".
   */
  private void addMarkedLines(String text, String marker, List lines) {
    boolean firstLine = true;
    List splitLines = StringUtils.splitLines(text, '\n');
    for (Iterator i = splitLines.iterator(); i.hasNext();) {
      String line = (String)i.next();
      if (firstLine) {
        if (text.startsWith("\\v ")) {
          lines.add("\\" + marker);
          lines.add(line);
        } else {
          if (StringUtils.isNotEmpty(line)) {
            lines.add("\\" + marker + " " + line);
          } else {
            lines.add("\\" + marker);
          }
        }
      } else {
        lines.add(line);
      }
      firstLine = false;
    }
  }
  
  private void appendLineText(UsfmLine line, List lines) {
    String marker = line.getMarker();
    // Lines whose marker is "e" add nothing to the output.
    if (!marker.equals("e")) {
      String marker2 = markerName(marker);

      String text = line.getText();
      if (StringUtils.isNotEmpty(text)) {
        // Passes true so each verse starts on its own output line.
        text = convertUsfm(text, true);
        addMarkedLines(text, marker2, lines);

      } else {
        lines.add("\\" + marker2);
      }
    }
  }

  /**
   * Walks char tags from left to right, keeping two parallel stacks: the open elements, and
   * whether each was opened while the same style was already open. With style w and attribute
   * lemma set to x around the word, the output is \w word|lemma="x"\w*.
   */
  private String convertCharStyles(String text) {
    Matcher charMatcher = charPattern.matcher(text);
    StringBuffer charSb = new StringBuffer(text.length());
    List charStack = new ArrayList();
    List fromStack = new ArrayList();
    while (charMatcher.find()) {
      String charText = "";
      Element charElem = null;
      boolean from = false;
      boolean close = false;
      if (charMatcher.group(0).equals("</char>")) {
        close = true;
        // A closing tag with nothing open leaves charElem null and is replaced by an empty string.
        if (!charStack.isEmpty()) {
          int stackIndex = charStack.size() - 1;
          charElem = (Element)charStack.get(stackIndex);
          from = ((Boolean)fromStack.get(stackIndex)).booleanValue();
          charStack.remove(stackIndex);
          fromStack.remove(stackIndex);
        }
      } else {
        charElem = new Element(charMatcher.group(1));
      }
      if (charElem != null) {
        String charStyle = charElem.getAttribute("style");
        if (close) {
          // For w, rb and jmp only, the attributes other than style are written after a "|" as
          // name="value" pairs, separated by spaces, before the end marker.
          if (charStyle.equals("w") || charStyle.equals("rb") || charStyle.equals("jmp")) {
            charText += "|";
            for (Iterator i = charElem.iterator(); i.hasNext();) {
              Attribute attr = (Attribute)i.next();
              if (!attr.getName().equals("style")) {
                if (!charText.endsWith("|")) {
                  charText += " ";
                }
                charText += attr.getName() + "=\"" + attr.getValue() + "\"";
              }
            }
          }
        } else {
          // If the same style is open anywhere on the stack, the nested marker takes a "+" prefix,
          // as in \+w.
          from = containsStyle(charStack, charStyle);
          boolean selfClose = false;
          if(charElem.hasAttribute("closed") && charElem.isAttributeTrue("closed")) {
            selfClose = true;
          }
          charText = "\\" + (from ? "+" : "") + charStyle + " ";
          // A tag with closed="true" writes its opening and end markers at once and is not pushed,
          // so it never consumes a later closing tag.
          if(selfClose) {
            charText += "\\" + (from ? "+" : "") + charStyle + "*";
          } else {
            charStack.add(charElem);
            fromStack.add(from ? Boolean.TRUE : Boolean.FALSE);
          }
        }
        if (close) {
          charText += "\\" + (from ? "+" : "") + charStyle + "*";
        }
      }
      // quoteReplacement keeps the backslashes in USFM markers from being read as group
      // references.
      charMatcher.appendReplacement(charSb, Matcher.quoteReplacement(charText));
    }
    charMatcher.appendTail(charSb);
    return charSb.toString();
  }

  /**
   * Each figure becomes one \fig marker with seven pipe-separated fields in the order desc, file,
   * size, loc, copy, caption and ref. The caption is the element body, and a missing attribute
   * becomes an empty field.
   */
  private String convertFigures(String text) {
    Matcher figMatcher = figurePattern.matcher(text);
    StringBuffer figSb = new StringBuffer(text.length());
    while (figMatcher.find()) {
      String altText = figMatcher.group(2);
      Element figElem = new Element(figMatcher.group(1));
      String file = figElem.getAttribute("file", "");
      String desc = figElem.getAttribute("desc", "");
      String size = figElem.getAttribute("size", "");
      String loc = figElem.getAttribute("loc", "");
      String copy = figElem.getAttribute("copy", "");
      String ref = figElem.getAttribute("ref", "");
      // "\\fig description|filename|size|location|copyright|caption|reference\\fig*"
      String figRepl = "\\fig " + desc + "|" + file + "|" + size + "|" + loc + "|" + copy + "|" + altText + "|" + ref + "\\fig*";
      figMatcher.appendReplacement(figSb, Matcher.quoteReplacement(figRepl));
    }
    figMatcher.appendTail(figSb);
    String rtnval = figSb.toString();
    return rtnval;
  }

  // Runs the inline conversions in order, then turns verse elements into markers.
  private String convertUsfm(String text, boolean verify) {
    return convertVerses(removeUnmatched(convertOptBreaks(convertFigures(convertNotes(convertReferences(convertCharStyles(text)))))), verify);
  }
  
  /**
   * Builds "\style caller content\style*", with a "\cat category\cat* " part before the content
   * only when category is non-empty. Style f, caller + and body "note" give "\f + note\f*". The
   * body also gets its own char style pass.
   */
  private String convertNotes(String text) {
    Matcher noteMatcher = notePattern.matcher(text);
    StringBuffer noteSb = new StringBuffer(text.length());
    while (noteMatcher.find()) {
      Element noteElem = new Element(noteMatcher.group(1));
      String publish = "";
      String caller = noteElem.getAttribute("caller", "");
      String category = noteElem.getAttribute("category", "");
      String style = noteElem.getAttribute("style", "");
      String content = noteMatcher.group(2);
      content = convertCharStyles(content);
      if (StringUtils.isNotEmpty(category)) {
        publish = "\\cat " + category + "\\cat* ";
      }
      String noteRepl = "\\" + style + " " + caller + " " + publish + content + "\\" + style + "*";
      noteMatcher.appendReplacement(noteSb, Matcher.quoteReplacement(noteRepl));
    }
    noteMatcher.appendTail(noteSb);
    String rtnval = noteSb.toString();
    return rtnval;
  }

  private String convertOptBreaks(String text) {
    if (text != null) {
      // Each optbreak tag, with or without whitespace before the slash, becomes "//".
      return text.replaceAll("<optbreak\\s*/>", "//");
    }
    else {
      return "";
    }
  }

  /**
   * Each ref becomes [body](loc), and attributes after loc are dropped. Reassigning text inside
   * the loop does not affect the matcher, which keeps scanning the original input.
   */
  private String convertReferences(String text) {
    Matcher refMatcher = refPattern.matcher(text);
    StringBuffer refSb = new StringBuffer(text.length());
    while (refMatcher.find()) {
      String loc = refMatcher.group(1);
      text = refMatcher.group(2);
      String reh = "[" + text + "](" + loc + ")";
      refMatcher.appendReplacement(refSb, Matcher.quoteReplacement(reh));
    }
    refMatcher.appendTail(refSb);
    String rtnval = refSb.toString();
    return rtnval;
  }

  /**
   * Runs two passes. The first turns each verse tag into "\v N ", with a leading newline when
   * verify is true: a verse tag numbered 3 before "Text" gives "\n\v 3 Text". The second pass
   * deletes verse end tags.
   */
  private String convertVerses(String text, boolean verify) {
    Matcher verseMatcher = versePattern.matcher(text);
    StringBuffer verseSb = new StringBuffer(text.length());
    while (verseMatcher.find()) {
      String verseNum = verseMatcher.group(1);
      String verseRepl = "\\v " + verseNum + " ";
      if (verify) {
        verseRepl = "\n" + verseRepl;
      }
      verseMatcher.appendReplacement(verseSb, Matcher.quoteReplacement(verseRepl));
    }
    verseMatcher.appendTail(verseSb);
    String rtnval = verseSb.toString();
    Matcher verseEidMatcher = verseEidPattern.matcher(rtnval);
    // Clears the shared buffer so the second pass starts from empty.
    verseSb.setLength(0);
    while (verseEidMatcher.find()) {
      verseEidMatcher.appendReplacement(verseSb, Matcher.quoteReplacement(""));
    }
    verseEidMatcher.appendTail(verseSb);
    rtnval = verseSb.toString();
    return rtnval;
  }
  
  private String markerName(String marker) {
    return marker;
  }

  /**
   * Scans the whole stack, not just the top, so a style open at any depth counts.
   */
  private boolean containsStyle(List stack, String style) {
    for (Iterator i = stack.iterator(); i.hasNext();) {
      Element iElem = (Element)i.next();
      String iStyle = iElem.getAttribute("style");
      if (style.equals(iStyle)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Deletes every self-closing unmatched tag and keeps the surrounding text.
   */
  private String removeUnmatched(String contentXml) {
    Matcher unmatchedMatcher = unmatchedPattern.matcher(contentXml);
    StringBuffer unmatchedSb = new StringBuffer(contentXml.length());
    while(unmatchedMatcher.find()) {
      unmatchedMatcher.appendReplacement(unmatchedSb, Matcher.quoteReplacement(""));
    }
    unmatchedMatcher.appendTail(unmatchedSb);
    return unmatchedSb.toString();
  }

  /**
   * Returns a new list of strings. The \c line is added only when the chapter number is above
   * zero, and the rest follows the order of the chapter's lines.
   */
  public List convertChapter(Chapter chapter) {
    List lines = new ArrayList();
    
    if (chapter.isNumbered()) {
      lines.add("\\c " + chapter.getNumber());
    }
    
    LineList chapterLines = chapter.getLines();
    for (Iterator iter = chapterLines.iterator(); iter.hasNext();) {
      UsfmLine line = (UsfmLine)iter.next();
      appendLineText(line, lines);
    }
    
    return lines;
  }

}
