/*
 * StyleMap.getStyles returns a set holding at most one of these.
 */
package style;

/**
 * What a marker style is to the search: a verse number, a section heading or a comment.
 */
public enum StyleTag {
    VERSE_NUMBER,
    SECTION_HEADING,
    COMMENT
}
