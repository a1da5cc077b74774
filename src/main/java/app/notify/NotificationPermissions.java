/*
 * Answers whether notifications may be posted, checked against the Context given at construction.
 */
package app.notify;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import app.theme.ReaderSettings;

/**
 * Whether the app may show notifications (granted by the user from Android 13 on).
 */
public class NotificationPermissions {
    private final Context context;
    private final ReaderSettings definition;

    public NotificationPermissions(Context context, ReaderSettings definition) {
        this.context = context;
        this.definition = definition;
    }

    public boolean isGranted() {
        // Below API 33, POST_NOTIFICATIONS is not a runtime permission, so the answer is always
        // true. From 33 on, ContextCompat reports the current grant.
        return Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }
}
