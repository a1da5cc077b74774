/*
 * Asks the wrapped activity's user for the notification permission. The caller's request code is
 * passed along, so the answer comes back to that activity tagged with it.
 */
package app.lib;

import android.Manifest;
import android.app.Activity;
import android.os.Build;

import androidx.core.app.ActivityCompat;

/**
 * Asks the user to let the app show notifications (Android 13 on).
 */
public class NotificationPermissionRequest {
    private final Activity activity;

    public NotificationPermissionRequest(Activity activity) {
        this.activity = activity;
    }

    public void request(int requestCode) {
        // On older versions nothing is asked and no answer comes back, since the permission does
        // not exist there.
        if (Build.VERSION.SDK_INT >= 33) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.POST_NOTIFICATIONS}, requestCode);
        }
    }
}
