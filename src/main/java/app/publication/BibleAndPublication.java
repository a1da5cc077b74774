/*
 * A BookPosition with no Chapter, so hasChapter stays false until setChapter gives one.
 */
package app.publication;

/**
 * A book of a book collection, without a page.
 */
public class BibleAndPublication extends BookPosition {

    public BibleAndPublication(Bible bible, Publication publication) {
        super(bible, publication, null);
    }
}
