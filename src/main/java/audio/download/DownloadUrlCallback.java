/*
 * Handles the response to the file fetch that the manager enqueues for one download item. A
 * successful response with a body is copied to disk on the manager's file thread, which reports
 * back through a DownloadBodyListener; any other outcome fails the item.
 */
package audio.download;

import transfer.DownloadProgressListener;

import android.util.Log;

import common.DownloadItem;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class DownloadUrlCallback implements Callback<ResponseBody> {
    final AudioDownloadManager manager;
    final DownloadItem item;
    DownloadUrlCallback(AudioDownloadManager manager, DownloadItem item) {
        this.manager = manager;
        this.item = item;
    }

    @Override
    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
        // Get the response body
        ResponseBody body = response.body();
        if (response.isSuccessful()) {
            if (body != null) {
                // Save the file in the background
                DownloadProgressListener listener = new DownloadBodyListener(this);
                // Posting to the file-saving thread keeps the blocking stream copy off the thread
                // that delivers this callback.
                manager.getHandler().post(() -> manager.writeResponseToFile(body, item, listener));
            }
            else {
                // Log error
                Log.e("AB-Media", "Server returned empty body");

                // Update item status
                manager.handleDownloadFailure(item);
            }
        }
        else {
            // Log the error
            Log.e("AB-Media", "Server returned error: " + response.code());

            // Update the item status
            manager.handleDownloadFailure(item);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        // Update item status
        item.setErrorMessage(t.getMessage());
        item.setErrorCode(2000);
        // This also empties the whole queue, so later items are dropped rather than attempted.
        manager.handleDownloadFailure(item);
    }
}
