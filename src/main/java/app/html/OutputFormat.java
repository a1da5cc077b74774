/*
 * Lists the output targets: app, EPUB, full HTML and partial HTML.
 */
package app.html;

public enum OutputFormat {
    APP,
    EPUB,
    HTML,
    PARTIAL_HTML
}
