/*
 * Both callbacks receive the download item that the result concerns.
 */
package transfer;

import common.DownloadItem;

/**
 * Hears whether the body of a download was written to its file.
 */
public interface DownloadProgressListener {
    void onComplete(DownloadItem item);

    void onError(DownloadItem item);
}
