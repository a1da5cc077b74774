package app.publication;

/**
 * The text format of a book file: USFM or HTML.
 */
public enum Format {
    SFM,
    HTML
}
