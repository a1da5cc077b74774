/*
 * Three levels; DownloadItem.isCheckable excludes only BOOK_COLLECTION rows.
 */
package app.download;

/**
 * The level of a row of the downloads list: a collection (Bible), a book or a chapter.
 */
public enum ItemType {
    BOOK_COLLECTION,
    BOOK,
    CHAPTER
}
