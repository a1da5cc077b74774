package app.publication;

/**
 * How finely an audio timing label addresses the text: a whole verse, a phrase within a verse,
 * or a heading.
 */
public enum ParseLevel {
    NONE,
    VERSE_LEVEL,
    PHRASE_LEVEL,
    HEADING_LEVEL
}
