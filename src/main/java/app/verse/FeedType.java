/*
 * Only FEED exists; ContentLink compares its feedType with it to treat the item as a feed heading.
 */
package app.verse;

/**
 * The kind of feed a contents item links to.
 */
public enum FeedType {
    FEED
}
