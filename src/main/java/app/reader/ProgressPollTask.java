package app.reader;

import android.os.Handler;
import android.os.Looper;

import audio.download.DownloadManager;

import java.util.TimerTask;

/**
 * Timer task that updates the download progress and stops once no downloads remain.
 */
class ProgressPollTask extends TimerTask {
    final ReaderFragment fragment;
    final java.util.Timer timer;

    ProgressPollTask(ReaderFragment fragment, java.util.Timer timer) {
        this.fragment = fragment;
        this.timer = timer;
    }

    /**
     * Progress is updated on the main thread; when no downloads remain the timer stops and
     * completion runs 100 ms after the progress bar is hidden.
     */
    public void run() {
        DownloadManager downloadService = fragment.getDownloadManager();
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // getDownloadManager() is assumed non-null here; a null throws on this line.
        mainHandler.post(downloadService::updateProgress);
        if (downloadService.getActiveDownloadCount() == 0) {
            timer.cancel();
            timer.purge();
            // No downloads left: finish up on the main thread, then again after a short delay.
            mainHandler.post(() -> {
                ReaderFragment.hideDownloadProgress(fragment);
            });
            mainHandler.postDelayed(() -> {
                ReaderFragment.onDownloadsFinished(fragment);
            }, 100);
        }
    }
}
