/*
 * Writes complete HTML documents for the layout screens as strings: open starts each with a UTF-8
 * head, a viewport and a body of class "layout", and close ends it. Items link back by position:
 * "I-n" with n the index in the list or the pane number, and for removable collections "M-n" and
 * "R-n" with the same index. The host must therefore map n back through the same list, in the same
 * order, that the page was built from. Titles and metadata are HTML-escaped, and a missing
 * collection shows an em dash.
 */
package app.booklist;

import java.util.Iterator;
import java.util.List;

import app.model2.MetadataItem;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;

/**
 * Builds the HTML pages of the layout screens: the book collections of each reading layout (one
 * pane, two panes, verse by verse), the chooser list of collections and a collection's info page.
 * Taps come back as links: "I-n" (the pane or list item n), "M-n" (the info page of list item n)
 * and "R-n" (remove list item n, a collection added from the online Bibles).
 */
public class TextBuilder {
    /** Answers whether a feature of the app is on (the layout screens ask the host activity). */
    public interface SearchFilter {
        boolean matches(String text);
    }

    /**
     * Null means every feature is on.
     */
    private SearchFilter filter;
    private final ScriptureReader library;

    public TextBuilder(ScriptureReader library) {
        this.library = library;
    }

    public void setFilter(SearchFilter filter) {
        this.filter = filter;
    }

    private boolean isEnabled(String feature) {
        // Example: with no filter, isEnabled("layout-book-info") is true.
        return filter == null || filter.matches(feature);
    }

    /**
     * The single-pane layout: every collection the layout offers, the one shown marked; added
     * collections get an info link and a remove link.
     */
    public String buildSinglePane(Bible selected) {
        StringBuilder html = open();
        // The indexes in the links are positions in this list.
        List books = library.getBooksForLayout(DataSource.SINGLE_PANE);
        for (int i = 0; i < books.size(); i++) {
            Bible book = (Bible) books.get(i);
            // The selected collection is matched by identity, not equals, so it must be the same
            // instance the library returns.
            html.append("<div class=\"layout-item").append(book == selected ? " selected" : "").append("\">");
            html.append("<a href=\"I-").append(i).append("\">").append(name(book)).append("</a>");
            // Only removable collections get extra links; the info link also depends on the
            // "layout-book-info" feature, while the remove link does not.
            if (book.isRemovable()) {
                if (isEnabled("layout-book-info")) {
                    html.append(" <a class=\"layout-info\" href=\"M-").append(i).append("\">&#9432;</a>");
                }
                html.append(" <a class=\"layout-remove\" href=\"R-").append(i).append("\">&#10005;</a>");
            }
            html.append("</div>");
        }
        return close(html);
    }

    /**
     * Example: panes 0 and 1 link as "I-0" and "I-1"; a null collection is still linked, shown as
     * an em dash.
     */
    public String buildTwoPane(Bible first, Bible second) {
        StringBuilder html = open();
        pane(html, 0, first);
        pane(html, 1, second);
        return close(html);
    }

    public String buildVerseByVerse(Bible first, Bible second, Bible third) {
        StringBuilder html = open();
        pane(html, 0, first);
        pane(html, 1, second);
        pane(html, 2, third);
        return close(html);
    }

    /** The chooser of a pane: each collection as an "I-n" item; a null entry offers no collection. */
    public String buildBookList(List books, Bible selected) {
        StringBuilder html = open();
        // A null entry still gets an item, so every index lines up with the list.
        for (int i = 0; i < books.size(); i++) {
            Bible book = (Bible) books.get(i);
            html.append("<div class=\"layout-item").append(book == selected ? " selected" : "").append("\">");
            html.append("<a href=\"I-").append(i).append("\">").append(name(book)).append("</a></div>");
        }
        return close(html);
    }

    /** A collection's info page: its name, its metadata (such as its copyright) and its books. */
    public String buildBookCollection(Bible bible) {
        StringBuilder html = open();
        if (bible != null) {
            html.append("<h1>").append(name(bible)).append("</h1>");
            for (MetadataItem item : bible.getMetadata()) {
                // Only the content of each item is shown, not its name; line breaks become <br/>
                // after escaping, so the tags themselves are not escaped.
                html.append("<div class=\"bc-info\">").append(HtmlEscape.escape(item.getContent()).replace("\n", "<br/>")).append("</div>");
            }
            html.append("<ul class=\"bc-books\">");
            for (Iterator it = bible.getBookList().iterator(); it.hasNext(); ) {
                Publication book = (Publication) it.next();
                html.append("<li>").append(HtmlEscape.escape(book.getBookName())).append("</li>");
            }
            html.append("</ul>");
        }
        return close(html);
    }

    private void pane(StringBuilder html, int index, Bible book) {
        // Unlike the list items, panes never carry a selected class.
        html.append("<div class=\"layout-pane\"><a href=\"I-").append(index).append("\">").append(name(book)).append("</a></div>");
    }

    private String name(Bible book) {
        // A null collection gives the em dash entity in place of a title.
        return book != null ? HtmlEscape.escape(book.getTitle()) : "&#8212;";
    }

    private StringBuilder open() {
        return new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head><body class=\"layout\">");
    }

    private String close(StringBuilder html) {
        return html.append("</body></html>").toString();
    }
}
