/*
 * Maps the general DownloadListener events onto the downloads screen's callbacks; unlike
 * AudioDownloadListener, it reports progress as onStarted instead of dropping it.
 */
package audio.download;

import app.task.DownloadTask;
import app.util.Downloadable;

import common.DownloadItem;
import tasks.ChapterDownload;

/**
 * The downloads screen's view of the manager's events: a started (progressing), finished, failed
 * or cancelled download, and the chapter tasks that failed before downloading (no location) or
 * were finished already.
 */
public interface DownloadCallback extends DownloadListener {
    void onTaskFailed(DownloadTask task);

    void onFailed(Downloadable download);

    void onFinished(Downloadable download);

    void onTaskFinished(DownloadTask task);

    void onStarted(Downloadable download);

    void onCancelled(Downloadable download);

    @Override
    default void onProgress(DownloadItem item) {
        // This runs on every progress change, so onStarted is called many times for one download
        // and must tolerate repeats.
        onStarted(item);
    }

    @Override
    default void onFileDownloaded(ChapterDownload item) {
        // The event for a missing server location; the cast throws ClassCastException if the item
        // is not a DownloadTask.
        onTaskFailed((DownloadTask) item);
    }

    @Override
    default void onDownloadSaved(ChapterDownload item) {
        onTaskFinished((DownloadTask) item);
    }

    @Override
    default void onDownloadSuccessful(DownloadItem item) {
        onFinished(item);
    }

    @Override
    default void onDownloadFailed(DownloadItem item) {
        onFailed(item);
    }

    @Override
    default void onDownloadCancelled(DownloadItem item) {
        onCancelled(item);
    }
}
