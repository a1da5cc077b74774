/*
 * Gets the same ChapterDownload on either outcome, so the listener can tell which request
 * finished.
 */
package callbacks;

import tasks.ChapterDownload;

/**
 * Hears whether the download location of a chapter's file was found.
 */
public interface DownloadCallbacks {
    void onSuccess(ChapterDownload download);

    void onFailure(ChapterDownload download);
}
