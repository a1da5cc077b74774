/*
 * Distributes USFM lines among the chapters of a publication. importChapters buffers lines for the
 * current target chapter. When a "\c" line switches to another chapter, it calls store, which
 * writes the buffer into the old target with setContent and then empties it.
 */
package importer;

import java.util.Iterator;
import java.util.List;

import app.publication.Chapter;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.util.StringUtils;

/**
 * Puts the USFM lines of a passage from an online Bible platform into the pages of a book. The
 * lines from a "\c n" line on go to chapter n (the requested chapter when n is its number or not
 * a number); lines before the first "\c" go to the requested chapter.
 */
public class ChapterImporter {
    private final ScriptureReader library;

    public ChapterImporter(ScriptureReader library) {
        this.library = library;
    }

    public void importChapters(List lines, Publication book, Chapter chapter) {
        Chapter target = chapter;
        StringBuilder text = new StringBuilder();
        for (Iterator it = lines.iterator(); it.hasNext(); ) {
            String line = (String) it.next();
            if (line.startsWith("\\c ")) {
                int number = StringUtils.parseIntOrZero(line.substring(3).trim());
                // For example, when importing into chapter 3, "\c 3" or "\c x" keeps chapter 3,
                // while "\c 4" switches to page 4 and creates it if needed.
                Chapter next = (number > 0 && number != chapter.getNumber()) ? book.getOrCreatePage(number) : chapter;
                if (next != target) {
                    store(target, text);
                    target = next;
                }
            }
            // The line is appended after the switch, so each "\c" line starts the text of its own
            // chapter.
            text.append(line).append('\n');
        }
        store(target, text);
    }

    private void store(Chapter target, StringBuilder text) {
        // An empty buffer is not stored, so a chapter that received no lines keeps its content.
        if (text.length() > 0) {
            target.setContent(text.toString());
            text.setLength(0);
        }
    }
}
