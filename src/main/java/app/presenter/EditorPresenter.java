/*
 * Reports saves and downloads to the user on Android. Download progress is shown as a single
 * low-importance notification, and saved images and media are announced as long toasts. It needs a
 * Context for the notification service and for the toasts.
 */
package app.presenter;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import app.model.PresenterContract;
import app.publication.ScriptureReader;

/**
 * The application's presenter: it reports what the app saves and downloads.
 */
public class EditorPresenter implements PresenterContract {
    private static final String DOWNLOAD_CHANNEL = "downloads";
    private static final int DOWNLOAD_NOTIFICATION = 71;
    private final Context context;
    private final ScriptureReader reader;

    public EditorPresenter(Context context, ScriptureReader reader) {
        this.context = context;
        this.reader = reader;
    }

    /** Shows how far the downloads have got in a notification. */
    public void updateProgress(String title, String text, int percent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating the channel again with the same id
        // does not add a second one, so this can run on every update.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(DOWNLOAD_CHANNEL, title, NotificationManager.IMPORTANCE_LOW));
        }
        // The fixed notification id makes each update replace the previous notification instead of
        // adding another.
        manager.notify(DOWNLOAD_NOTIFICATION, new NotificationCompat.Builder(context, DOWNLOAD_CHANNEL)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(100, percent, false)
                .setOngoing(percent < 100)
                .build());
    }

    /** Tells the user where an exported image was saved. */
    public void onImageSaved(String fileName, Uri uri) {
        // The toast shows the file name it is given.
        Toast.makeText(context, fileName, Toast.LENGTH_LONG).show();
    }

    /** Tells the user where an exported video (or other media file) was saved. */
    public void onMediaSaved(String fileName, Uri uri, String contentType) {
        Toast.makeText(context, fileName, Toast.LENGTH_LONG).show();
    }
}
