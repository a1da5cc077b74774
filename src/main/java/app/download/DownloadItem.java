/*
 * One row of the downloads list. It holds its level, id and title, the Bible and Publication it
 * belongs to, and a chapter number, all fixed at construction. Three values can change: the
 * download state, the size, and the checked mark used for selection. Size starts at 0 and the mark
 * starts unchecked. DownloadQueue reads the checked marks of its rows to build and clear a
 * selection.
 */
package app.download;

import app.publication.Bible;
import app.publication.Publication;

/**
 * A row of the downloads list: a collection, a book or a chapter whose audio can be downloaded.
 * Its id is the collection's id, the book's id or the chapter number.
 */
public class DownloadItem {
    private final ItemType type;
    private final String id;
    private final String title;
    private final Bible bible;
    private final Publication publication;
    private final int chapter;
    private DownloadState state;
    /**
     * Kept as an int, so it can hold byte counts up to Integer.MAX_VALUE, about 2 GB.
     */
    private int size = 0;
    private boolean checked = false;

    public DownloadItem(ItemType type, String id, String title, Bible bible, Publication publication, int chapter, DownloadState state) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.bible = bible;
        this.publication = publication;
        this.chapter = chapter;
        this.state = state;
    }

    public ItemType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Bible getBible() {
        return bible;
    }

    public Publication getPublication() {
        return publication;
    }

    public int getChapter() {
        return chapter;
    }

    public DownloadState getState() {
        return state;
    }

    /**
     * The state changes on the same object, so the row does not have to be rebuilt when its audio
     * state moves on.
     */
    public void setState(DownloadState state) {
        this.state = state;
    }

    /** The size in bytes of the file being downloaded. */
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    /** Books and chapters can be selected (to download or delete); collections only open. */
    public boolean isCheckable() {
        // Only BOOK_COLLECTION is excluded, so BOOK and CHAPTER rows return true.
        return type != ItemType.BOOK_COLLECTION;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    /**
     * Flips the mark; DownloadQueue reads these marks in getSelected and hasSelection.
     */
    public void toggleChecked() {
        checked = !checked;
    }
}
