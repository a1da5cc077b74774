/*
 * A list of DownloadItem rows for one level, tagged with that level and the Bible it lists. The
 * default constructor gives the top level of collections, with no Bible. Selection lives in each
 * row's checked flag; the queue only scans its rows to collect, test or clear that flag.
 */
package app.download;

import app.publication.Bible;

import java.util.ArrayList;

/**
 * The rows of the downloads list at one level (collections, the books of a collection or the
 * chapters of a book).
 */
public class DownloadQueue extends ArrayList<DownloadItem> {
    private final ItemType type;
    private final Bible bible;

    public DownloadQueue() {
        this(ItemType.BOOK_COLLECTION, null);
    }

    public DownloadQueue(ItemType type) {
        this(type, null);
    }

    /**
     * type is only a tag, since rows of any ItemType can be added.
     */
    public DownloadQueue(ItemType type, Bible bible) {
        this.type = type;
        this.bible = bible;
    }

    public ItemType getType() {
        return type;
    }

    /** The collection whose books or chapters are listed (null for the list of collections). */
    public Bible getBible() {
        return bible;
    }

    /**
     * Builds a new list in row order, so removing items from it leaves the queue unchanged; an
     * empty queue gives an empty list.
     */
    public ArrayList<DownloadItem> getSelected() {
        ArrayList<DownloadItem> selected = new ArrayList<>();
        for (DownloadItem item : this) {
            if (item.isChecked()) {
                selected.add(item);
            }
        }
        return selected;
    }

    /**
     * Stops at the first checked row.
     */
    public boolean hasSelection() {
        for (DownloadItem item : this) {
            if (item.isChecked()) {
                return true;
            }
        }
        return false;
    }

    public void clearSelection() {
        for (DownloadItem item : this) {
            item.setChecked(false);
        }
    }

    /** After the rows were drawn again: nothing is selected any more. */
    public void refresh() {
        clearSelection();
    }
}
