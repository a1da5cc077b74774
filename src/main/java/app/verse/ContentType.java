/*
 * Kinds of a contents item; VerseList skips FEED and VIDEO when numbering items and counts the
 * children of CAROUSEL and GRID.
 */
package app.verse;

/**
 * The kind of an item of a contents screen.
 */
public enum ContentType {
    DEFAULT,
    HEADING,
    CAROUSEL,
    GRID,
    FEED,
    VIDEO,
    VERSE,
    VERSE_OF_THE_DAY;

    public boolean isVerse() {
        return this == VERSE;
    }

    public boolean isVerseOfTheDay() {
        return this == VERSE_OF_THE_DAY;
    }
}
