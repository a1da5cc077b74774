package app.search;

/**
 * A stretch of text the reader selected in the viewer.
 */
public class TextRange {
}
