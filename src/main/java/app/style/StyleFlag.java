package app.style;

/** How a marker style behaves in the text. */
public enum StyleFlag {
    CHARACTER_STYLING,
    INLINE,
    PARAGRAPH
}
