/*
 * Retry action for a file request: when called it reopens the progress dialog with the owner's
 * mediaType and passes the same request to the owner's onFileReady.
 */
package app.reader;

import app.callbacks.Callback;
import app.audio.FileRequest;

class DownloadRetryCallback implements Callback {
    final AudioFileCallback owner;
    final FileRequest fileRequest;

    DownloadRetryCallback(AudioFileCallback outer, FileRequest request) {
        this.owner = outer;
        this.fileRequest = request;
    }

    @Override
    public void call() {
        owner.downloader.showProgressDialog(owner.mediaType);
        owner.onFileReady(fileRequest);
    }
}
