/*
 * A two-constant enum naming where an image file is read from.
 */
package app.model2;

/**
 * ImageSource — where an image file lives: in the app's assets or in device storage.
 */
public enum ImageSource {
    ASSETS,
    STORAGE
}
