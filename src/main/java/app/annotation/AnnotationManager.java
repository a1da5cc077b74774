/*
 * Filters annotations by type, sorts them, and turns them into share text, tab-separated export
 * lines or an HTML list page. Every text form uses referenceText. It formats through the
 * ScriptureReader when the annotation's Bible is found; otherwise it uses the reference's own
 * display text, or an empty string. The HTML row numbers are positions in the list passed in. A
 * link must therefore be resolved against that same list, in the same order, as the page was built
 * from.
 */
package app.annotation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import app.publication.Bible;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;
import app.util.StringUtils;
import dates.DateFormats;

/**
 * Sorts, lists and exports the reader's annotations for the bookmarks, highlights and notes
 * screens. The list page links each row by its position n: "I-n" opens it, "E-n" edits it,
 * "S-n" shares it and "D-n" deletes it (the page's hideAnnotation(n) then hides the row).
 */
public class AnnotationManager {

    /**
     * Supplies the loaded Bibles, their order and the reference formatting.
     */
    private final ScriptureReader reader;

    public AnnotationManager(ScriptureReader reader) {
        this.reader = reader;
    }

    /** The annotations of that type, in that order. */
    public AnnotationList filterAnnotations(AnnotationList annotations, AnnotationType type, AnnotationSortOrder order) {
        // filter already returns a new list, so sorting it leaves the caller's list in its
        // original order.
        AnnotationList result = annotations.filter(type);
        sortAnnotations(result, order);
        return result;
    }

    /**
     * REFERENCE: by collection, book order, chapter and verse. DATE_MODIFIED: the latest change
     * first. COLOR: by highlight pen, then by reference.
     */
    public void sortAnnotations(AnnotationList annotations, AnnotationSortOrder order) {
        // An annotation with no reference, or whose Bible is not found, gets Integer.MAX_VALUE as
        // its collection index and so sorts after the located ones. The element id breaks any tie
        // that remains.
        final Comparator<Annotation> byReference = new Comparator<Annotation>() {
            @Override
            public int compare(Annotation a, Annotation b) {
                int result = Integer.compare(collectionIndex(a), collectionIndex(b));
                if (result == 0) result = Integer.compare(bookIndex(a), bookIndex(b));
                if (result == 0) result = Integer.compare(chapter(a), chapter(b));
                if (result == 0) result = Integer.compare(verse(a), verse(b));
                if (result == 0) result = a.getElementIds().compareTo(b.getElementIds());
                return result;
            }
        };
        // DATE_MODIFIED and any other order take the default branch: newest first.
        switch (order) {
            case REFERENCE:
                Collections.sort(annotations, byReference);
                break;
            case COLOR:
                Collections.sort(annotations, new Comparator<Annotation>() {
                    @Override
                    public int compare(Annotation a, Annotation b) {
                        // Lower pen numbers come first; for two highlights with pen 3, the
                        // reference comparator decides their order.
                        int result = Integer.compare(a.getColor(), b.getColor());
                        return result != 0 ? result : byReference.compare(a, b);
                    }
                });
                break;
            default:
                Collections.sort(annotations, new Comparator<Annotation>() {
                    @Override
                    public int compare(Annotation a, Annotation b) {
                        // The arguments are swapped to sort in descending order; an annotation
                        // with no modified date counts as time 0 and goes last.
                        return Long.compare(time(b), time(a));
                    }
                });
                break;
        }
    }

    private static long time(Annotation annotation) {
        return annotation.getDateModified() != null ? annotation.getDateModified().getTime() : 0L;
    }

    private int collectionIndex(Annotation annotation) {
        Bible bible = findBible(annotation);
        return bible != null ? reader.getBibles().indexOf(bible) : Integer.MAX_VALUE;
    }

    private int bookIndex(Annotation annotation) {
        Bible bible = findBible(annotation);
        if (bible != null && annotation.hasReference()) {
            // The book is looked up in the annotation's own Bible by its book id, and its position
            // in that Bible's book list is the sort key.
            Publication book = bible.getBook(annotation.getReference().getBookId());
            if (book != null) {
                return bible.getBooks().indexOf(book);
            }
        }
        return Integer.MAX_VALUE;
    }

    private static int chapter(Annotation annotation) {
        return annotation.hasReference() ? annotation.getReference().getChapter() : 0;
    }

    private static int verse(Annotation annotation) {
        return annotation.hasReference() ? annotation.getReference().getVerse() : 0;
    }

    private Bible findBible(Annotation annotation) {
        return annotation.hasReference() ? reader.getBook(annotation.getReference().getCollectionId()) : null;
    }

    /** The reference as the reader shows it, e.g. "John 3:16". */
    private String referenceText(Annotation annotation) {
        Bible bible = findBible(annotation);
        if (bible != null) {
            return reader.formatReference(bible, annotation.getReference());
        }
        // Without a found Bible the reference's own display text is used; with no reference at all
        // the text is empty.
        return annotation.hasReference() ? annotation.getReference().getDisplayText() : "";
    }

    /** The reference, then the note or bookmark text, then (if asked) the date of the last change. */
    public String getShareText(Annotation annotation, boolean includeDate) {
        // A note reading Love at John 3:16 gives John 3:16, a newline and Love, plus a newline and
        // the date when asked. An empty text adds no blank line.
        StringBuilder text = new StringBuilder(referenceText(annotation));
        if (StringUtils.isNotEmpty(annotation.getText())) {
            text.append("\n").append(annotation.getText());
        }
        if (includeDate && annotation.getDateModified() != null) {
            text.append("\n").append(DateFormats.getDateFormat().format(annotation.getDateModified()));
        }
        return text.toString();
    }

    /** One line per annotation: type, reference, text and (if asked) date, tab separated. */
    public List<String> getExportLines(AnnotationList annotations, boolean includeDate) {
        List<String> lines = new ArrayList<>();
        for (Annotation annotation : annotations) {
            StringBuilder line = new StringBuilder();
            line.append(annotation.getType().getName()).append('\t').append(referenceText(annotation));
            // Newlines in the text become spaces, so each annotation stays on one export line.
            line.append('\t').append(annotation.getText().replace('\n', ' '));
            if (includeDate && annotation.getDateModified() != null) {
                line.append('\t').append(DateFormats.getDateFormat().format(annotation.getDateModified()));
            }
            lines.add(line.toString());
        }
        return lines;
    }

    /** The list page of the screen: one row per annotation with its links (see the class comment). */
    public String buildListHtml(AnnotationList annotations, AnnotationType type) {
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/>");
        // The page's script hides a row by its element id, annotation followed by the row number,
        // without reloading the page.
        html.append("<script>function hideAnnotation(id) { var el = document.getElementById('annotation' + id);");
        html.append(" if (el) { el.style.display = 'none'; } }</script></head><body class=\"annotations\">");
        // index is the row's position in the list passed in, and the row id and every link use it;
        // row 0, for example, links I-0, S-0 and D-0.
        int index = 0;
        for (Annotation annotation : annotations) {
            html.append("<div class=\"annotation-item\" id=\"annotation").append(index).append("\">");
            html.append("<a class=\"annotation-reference\" href=\"I-").append(index).append("\">");
            // Reference and text are escaped before they go into the page; the colour number is
            // written as it is.
            html.append(HtmlEscape.escape(referenceText(annotation))).append("</a>");
            if (type == AnnotationType.HIGHLIGHT) {
                html.append(" <span class=\"hlp").append(annotation.getColor()).append("\">&#9632;</span>");
            }
            if (StringUtils.isNotEmpty(annotation.getText())) {
                html.append("<div class=\"annotation-text\">").append(HtmlEscape.escape(annotation.getText())).append("</div>");
            }
            html.append("<div class=\"annotation-links\">");
            // Only notes get an edit link; every row gets share and delete links.
            if (type == AnnotationType.NOTE) {
                html.append("<a href=\"E-").append(index).append("\">&#9998;</a> ");
            }
            html.append("<a href=\"S-").append(index).append("\">&#8599;</a> ");
            html.append("<a href=\"D-").append(index).append("\">&#10005;</a>");
            html.append("</div></div>");
            index++;
        }
        html.append("</body></html>");
        return html.toString();
    }
}
