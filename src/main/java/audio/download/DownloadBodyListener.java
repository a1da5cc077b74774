/*
 * Relays the outcome of writing a response body to the owning manager: completion runs
 * handleDownloadSuccess, which dequeues, saves and starts the next item, and an error runs
 * handleDownloadFailure.
 */
package audio.download;

import transfer.DownloadProgressListener;

import common.DownloadItem;

class DownloadBodyListener implements DownloadProgressListener {
    final DownloadUrlCallback callback;
    DownloadBodyListener(DownloadUrlCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onComplete(DownloadItem item) {
        callback.manager.handleDownloadSuccess(item);
    }

    @Override
    public void onError(DownloadItem item) {
        callback.manager.handleDownloadFailure(item);
    }
}
