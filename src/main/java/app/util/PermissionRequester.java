/*
 * Answers a download check at once: request reads the current permission and network state and
 * calls the callback with one boolean before it returns, without asking the user anything.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Checks that the app may download now: it holds the internet permission and the device is
 * connected to a network.
 */
public class PermissionRequester {
    public interface PermissionCallback {
        void onResult(boolean granted);
    }

    public void request(Activity activity, PermissionCallback callback) {
        // The null test comes first so a missing activity gives false without any permission or
        // network query.
        boolean granted = activity != null
                && activity.checkSelfPermission(Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED
                && isConnected(activity);
        callback.onResult(granted);
    }

    private static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No connectivity service and no active network both count as not connected.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }
}
