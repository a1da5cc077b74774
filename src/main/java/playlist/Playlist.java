/*
 * Ordered list with a cursor: add appends, moveToNext advances, and clear empties the list and
 * rewinds the cursor to the start.
 */
package playlist;

import java.util.ArrayList;
import java.util.List;

/** The references the reader plays one after the other, and the one playing. */
public class Playlist {
    private final List<PlaylistItem> items = new ArrayList<>();
    private int current = 0;

    public void add(PlaylistItem item) {
        items.add(item);
    }

    public void clear() {
        items.clear();
        current = 0;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public PlaylistItem getCurrentItem() {
        return current < items.size() ? items.get(current) : null;
    }

    /**
     * False on the last item and on an empty list.
     */
    public boolean hasNext() {
        return current + 1 < items.size();
    }

    /** Moves on to the next item and gives it; null after the last one. */
    public PlaylistItem moveToNext() {
        // The cursor stops one past the end. With two items, moveToNext first gives the second
        // item, then null, and keeps giving null after that.
        if (current < items.size()) {
            current++;
        }
        return getCurrentItem();
    }
}
