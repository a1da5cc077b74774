/*
 * Three plain constants that carry no data of their own.
 */
package app.html;

/**
 * The modes an app-definition writer can write in: for publishing (the file shipped with an app),
 * with the app's asset files, or with the interface styles.
 */
public enum WriterOptions {
    PUBLISHING,
    ASSETS,
    UI
}
