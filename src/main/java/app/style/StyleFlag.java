package app.style;

/** How a marker style behaves in the text. */
public enum StyleFlag {
    CHARACTER_STYLING,
    INLINE,
    PARAGRAPH,
    VERSE_NUMBER,
    SECTION_HEADING,
    MAJOR_TITLE,
    REFERENCE,
    BLANK_LINE,
    INVISIBLE,
    TABLE,
    SIDEBAR
}
