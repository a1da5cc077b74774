/*
 * Three levels a setting can apply at: app, book collection or book.
 */
package app.theme;

public enum SettingsScope {
    APP_LEVEL,
    BOOK_COLLECTION_LEVEL,
    BOOK_LEVEL
}
