/*
 * Wraps one ChapterHtmlRenderer in APP format and feeds it the reader's state. Before a chapter is
 * rendered, its annotations are sorted by verse into the chapter's render hints. A selection is
 * reduced to a verse range with VERSE_ID, and that Reference drives both the selection text and
 * the share text, the latter followed by the reference as the library formats it.
 */
package app.booklist;

import app.annotation.Annotation;
import app.html.OutputFormat;
import app.model2.Catalog;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.render.RenderSettings;
import search.SelectedElement;
import search.SelectedElementList;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Builds what the reader shows and shares of a book: the page of a chapter or of the book's
 * introduction, and the reference and text of the verses selected on a page.
 */
public class ExportBuilder {

    /** The verse number of a page element id, e.g. "16" of "16", "16+2", "16b" or "c3-16". */
    private static final Pattern VERSE_ID = Pattern.compile("^(?:c\\d+-)?(\\d+)");

    private final ScriptureReader library;
    private final ChapterHtmlRenderer renderer;
    private Catalog previewOptions;

    public ExportBuilder(ScriptureReader library) {
        this.library = library;
        this.renderer = new ChapterHtmlRenderer(library, OutputFormat.APP);
    }

    /** The options of a builder preview (not used by the app itself, see BookPageFragment.isPreviewMode). */
    public void setPreviewOptions(Catalog options) {
        this.previewOptions = options;
    }

    /** The pictures the books may name (the files of the illustrations folder). */
    public void setAnchors(java.util.List anchors) {
        renderer.setAnchors(anchors);
    }

    public String getChapterHtml(Bible bible, Publication book, Chapter chapter) {
        // Annotations go into the chapter's hints first, so they are in place when the renderer is
        // called.
        addAnnotations(chapter);
        return renderer.renderChapter(bible, book, chapter);
    }

    /**
     * The reader's annotations of the page by verse, as the page is written: the highlight of a
     * verse, and its bookmarks and notes after it.
     */
    private void addAnnotations(Chapter chapter) {
        // Without loaded annotations the hints are left untouched, including any from an earlier
        // render.
        if (chapter == null || !chapter.hasAnnotationsLoaded()) {
            return;
        }
        RenderSettings hints = chapter.getStyleContext().getHints();
        // Cleared first so annotations removed since the last render do not remain.
        hints.clear();
        for (Annotation annotation : chapter.getAnnotations()) {
            // Only the start of the ids is read: "c3-16+2" gives verse "16"; ids that do not start
            // with a verse number are skipped.
            Matcher matcher = VERSE_ID.matcher(annotation.getElementIds());
            if (matcher.find()) {
                // A highlight is set per verse while bookmarks and notes are added; every type
                // other than HIGHLIGHT and BOOKMARK is treated as a note.
                switch (annotation.getType()) {
                    case HIGHLIGHT:
                        hints.setHighlight(matcher.group(1), annotation);
                        break;
                    case BOOKMARK:
                        hints.addBookmark(matcher.group(1), annotation);
                        break;
                    default:
                        hints.addNote(matcher.group(1), annotation);
                        break;
                }
            }
        }
    }

    public String getIntroHtml(Bible bible, Publication book) {
        return renderer.renderIntro(bible, book);
    }

    /**
     * The verses the selected elements belong to, from the first to the last; null when no
     * selected element is a verse.
     */
    public Reference getSelectionReference(Bible bible, Publication book, Chapter chapter, SelectedElementList elements) {
        // Zero marks that no verse has been seen, so a selection of only verse 0 gives null.
        int first = 0;
        int last = 0;
        for (SelectedElement element : elements) {
            Matcher matcher = VERSE_ID.matcher(element.getId());
            if (matcher.find()) {
                int verse = Integer.parseInt(matcher.group(1));
                // Example: ids "18", "16b", "c3-17" give first 16 and last 18.
                first = (first == 0) ? verse : Math.min(first, verse);
                last = Math.max(last, verse);
            }
        }
        if (first == 0 || book == null || chapter == null) {
            return null;
        }
        // Example: first 16 and last 18 give "16-18"; a single verse 16 gives "16".
        String verses = (last > first) ? first + "-" + last : Integer.toString(first);
        return new Reference(bible.getId(), book.getBookId(), chapter.getNumber(), verses);
    }

    /** The plain text of the selected verses. */
    public String getSelectionText(Bible bible, Publication book, Chapter chapter, SelectedElementList elements) {
        Reference reference = getSelectionReference(bible, book, chapter, elements);
        // No selected verse gives an empty string, never null.
        return reference != null ? renderer.renderElementText(bible, reference) : "";
    }

    /** The text of the selected verses followed by their reference, as it is shared. */
    public String getShareText(Bible bible, Publication book, Chapter chapter, SelectedElementList elements) {
        Reference reference = getSelectionReference(bible, book, chapter, elements);
        if (reference == null) {
            return "";
        }
        // Example: the text of the verses, a line break, then the library's formatting of the
        // reference.
        return renderer.renderElementText(bible, reference) + "\n" + library.formatReference(bible, reference);
    }
}
