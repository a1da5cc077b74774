/*
 * Three roles; Pane starts every pane as MAIN.
 */
package app.theme;

/**
 * The role of a pane beside a book: the book itself, one of its tabs, or the assistant.
 */
public enum PaneType {
    MAIN,
    OTHER,
    ASSISTANT
}
