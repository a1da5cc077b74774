/*
 * Two constants that choose the start screen: the contents list or the last-read reference.
 */
package app.contents;

/**
 * What an app with contents screens opens at start: the contents, or the passage the reader had
 * open last time.
 */
public enum ContentsStartMode {
    SHOW_CONTENTS, GO_TO_PREVIOUS_REFERENCE
}
