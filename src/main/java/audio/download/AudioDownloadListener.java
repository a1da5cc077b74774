/*
 * Narrows the general DownloadListener to six callbacks for one screen: each default method
 * forwards one general event to one of them, and progress is ignored. Chapter events are cast to
 * DownloadTask, so the items passed there must be DownloadTask instances.
 */
package audio.download;

import app.task.DownloadTask;
import app.util.Downloadable;

import common.DownloadItem;
import tasks.ChapterDownload;

/**
 * The view of the manager's events of a screen that downloads one chapter's audio before using
 * it: completed, already downloaded, failed, no location from the server, cancelled.
 */
public interface AudioDownloadListener extends DownloadListener {
    void onStopped(Downloadable task);

    void onFailed(Downloadable task);

    void onAlreadyDownloaded(DownloadTask task);

    void onCompleted(Downloadable task);

    void onLocationFailed(DownloadTask task);

    void onCancelled(Downloadable task);

    @Override
    default void onProgress(DownloadItem item) {
    }

    @Override
    default void onFileDownloaded(ChapterDownload item) {
        // DownloadListener defines this event as the server giving no location, hence
        // onLocationFailed.
        onLocationFailed((DownloadTask) item);
    }

    @Override
    default void onDownloadSaved(ChapterDownload item) {
        onAlreadyDownloaded((DownloadTask) item);
    }

    @Override
    default void onDownloadSuccessful(DownloadItem item) {
        onCompleted(item);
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
