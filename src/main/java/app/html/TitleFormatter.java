/*
 * Builds a display title from a book's name, falling back to its id when the name is empty, and
 * appends the chapter label after a space when there is one.
 */
package app.html;

import app.publication.Bible;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.util.StringUtils;

/**
 * The title of the toolbar's selector: the book's name and the chapter label ("John 3").
 */
public class TitleFormatter {
    private final ScriptureReader library;

    public TitleFormatter(ScriptureReader library) {
        this.library = library;
    }

    public String format(Bible collection, Publication book, String chapterLabel) {
        String name = book != null ? book.getName() : "";
        if (StringUtils.isEmpty(name) && book != null) {
            name = book.getId();
        }
        // "John" and "3" give "John 3"; an empty label gives just "John".
        return StringUtils.isNotEmpty(chapterLabel) ? name + " " + chapterLabel : name;
    }
}
