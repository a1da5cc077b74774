/*
 * ContentLink defaults to LINK_TO_SCREEN; only LINK_TO_REFERENCE makes getReference read the key
 * as a passage.
 */
package app.verse;

/**
 * What tapping a contents item opens: a passage, another contents screen, or something else
 * (a feed item, a web page ...).
 */
public enum LinkType {
    LINK_TO_REFERENCE,
    LINK_TO_SCREEN,
    LINK_TO_OTHER
}
