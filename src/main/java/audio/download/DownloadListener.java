/*
 * The general set of download events: item events carry a DownloadItem and chapter events a
 * ChapterDownload. AudioDownloadListener and DownloadCallback implement every method as defaults
 * that forward to their own names.
 */
package audio.download;

import common.DownloadItem;
import tasks.ChapterDownload;

/**
 * Hears what happens to the downloads of the AudioDownloadManager (always on the main thread).
 */
public interface DownloadListener {
    /** The percentage downloaded of the item changed. */
    void onProgress(DownloadItem item);

    /** The server could not give the location of the chapter's file. */
    void onFileDownloaded(ChapterDownload item);

    /** The chapter's file was already on the device. */
    void onDownloadSaved(ChapterDownload item);

    void onDownloadSuccessful(DownloadItem item);

    void onDownloadFailed(DownloadItem item);

    void onDownloadCancelled(DownloadItem item);
}
