/*
 * Holds the tabs of one book and finds a tab by its pane id, creating one the first time a type is
 * asked for.
 */
package app.publication;

import java.util.ArrayList;

/**
 * The tabs of a book: the same book shown another way, each in its own pane (the tab type).
 */
public class PublicationList extends ArrayList {

    private final String bookId;

    public PublicationList(String bookId) {
        this.bookId = bookId;
    }

    /** The tab of the given type, added when there is none yet. */
    public Publication getOrCreate(String type) {
        // A linear search; the first tab whose pane id equals the type wins.
        for (Object item : this) {
            Publication tab = (Publication) item;
            if (tab.getPaneId().equals(type)) {
                return tab;
            }
        }
        // A new tab takes the list's book id and is marked alternate before it is added, so later
        // calls with the same type return it.
        Publication tab = new Publication();
        tab.setBookId(bookId);
        tab.setAlternate(true);
        tab.setPaneId(type);
        add(tab);
        return tab;
    }
}
