/*
 * Implementers give only a file name, the key that lists find them by.
 */
package app.common;

/**
 * A media file of the library (an audio file, an image, a video), by its file name.
 */
public interface MediaFile {

    String getFileName();
}
