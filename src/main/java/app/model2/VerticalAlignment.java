package app.model2;

/**
 * VerticalAlignment — vertical placement of text in its area; NONE keeps the text at its own top.
 */
public enum VerticalAlignment {
    NONE,
    TOP,
    CENTER,
    BOTTOM
}
