/*
 * Declares the lookup of a local audio or video file for a request, with a listener that reports
 * progress while searching.
 */
package media;

import app.audio.FileRequest;
import support.ProgressListener;

/**
 * Finds the local file for a media request (e.g. in the app's folders or a download folder),
 * telling the listener while it searches. Each method returns the file's path, or null.
 */
public interface FileResolver {
    String findAudioFile(FileRequest request, ProgressListener listener);

    String findVideoFile(FileRequest request, ProgressListener listener);
}
