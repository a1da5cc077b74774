/*
 * Converts passage HTML into USFM lines with regular expressions. Each matched block becomes a
 * Chapter line carrying its marker, verse and note spans are rewritten as inline elements, and
 * UsfmConverter produces the returned list.
 */
package passage;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.zalnolio.Chapter;
import app.zalnolio.UsfmConverter;

/**
 * Turns a passage received as HTML into the USFM lines of its chapter. Each block
 * <div class="marker"> becomes a line with that marker; a <span class="v"> holds a verse number
 * and a <span class="f"> or <span class="x"> a footnote or cross reference.
 */
public class PassageLoader {
    /**
     * DOTALL lets a block span newlines, and the lazy match ends each block at the first </div>.
     * Class names containing anything other than lowercase letters and digits are not matched.
     */
    private static final Pattern blockPattern = Pattern.compile("<div class=\"([a-z0-9]+)\">(.*?)</div>", Pattern.DOTALL);
    private static final Pattern versePattern = Pattern.compile("<span class=\"v\">(.*?)</span>");
    private static final Pattern notePattern = Pattern.compile("<span class=\"([fx])\">(.*?)</span>");

    /**
     * A chapter number of 0 or less (an introduction) gives no "\c" line.
     */
    public List load(PassageRequest request) {
        Chapter chapter = new Chapter(request.getBibleId());
        // Null HTML leaves the chapter with no lines, and that empty chapter is still converted.
        if (request.getBookCode() != null) {
            Matcher block = blockPattern.matcher(request.getBookCode());
            while (block.find()) {
                // For example, <div class="p"><span class="v">16</span>For God</div> becomes a "p"
                // line whose text is <verse number="16" style="v"/>For God.
                String text = versePattern.matcher(block.group(2)).replaceAll("<verse number=\"$1\" style=\"v\"/>");
                text = notePattern.matcher(text).replaceAll("<note caller=\"+\" style=\"$1\">$2</note>");
                chapter.getLines().addLine(block.group(1)).setText(text);
            }
        }
        return new UsfmConverter().convertChapter(chapter);
    }
}
