/*
 * Default methods chain each event name to the next and end in empty methods. An implementer
 * overrides whichever name it likes and also gets the calls made under the earlier names of that
 * chain.
 */
package app.callbacks;

import app.audio.FileRequest;

/**
 * Hears how a request for a media file's local file ended. The screens name the same events in
 * several ways; each name hands on to the next one of its event, so a callback may override any
 * of them.
 */
public interface FileCallback {
    /** The file is on the device. */
    default void onFound(FileRequest request) {
        onFileFound(request);
    }

    default void onFileFound(FileRequest request) {
        onFileReady(request);
    }

    /**
     * End of the found chain: onFound and onFileFound both land here unless overridden.
     */
    default void onFileReady(FileRequest request) {
    }

    /** The file is not on the device and cannot be downloaded. */
    default void onNotFound(FileRequest request) {
        onFileMissing(request);
    }

    default void onFileMissing(FileRequest request) {
    }

    /** The file comes from a download source and has not been downloaded. */
    default void onDownloadNeeded(FileRequest request) {
        onDownloadRequested(request);
    }

    default void onDownloadRequested(FileRequest request) {
        onDownloadRequired(request);
    }

    /**
     * End of the download chain, reached from onDownloadMissing, onDownloadNeeded and
     * onDownloadRequested.
     */
    default void onDownloadRequired(FileRequest request) {
    }

    /** The file was downloaded before but is no longer on the device. */
    default void onDownloadMissing(FileRequest request) {
        // A lost download is handled as a needed one, so it goes on to onDownloadRequested and
        // onDownloadRequired.
        onDownloadNeeded(request);
    }

    default void onDownloadComplete(FileRequest request) {
    }

    /** The file could not be looked up (see the request's result). */
    default void onError(FileRequest request) {
    }
}
