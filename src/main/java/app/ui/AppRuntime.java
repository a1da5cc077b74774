/*
 * Keeps one context statically for the whole process and answers device questions from it. init
 * must run before isOffline, otherwise the context is still null.
 */
package app.ui;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * What the app knows of the device it runs on (set going by the application at start).
 */
public abstract class AppRuntime {
    private static Context context;

    public static void init(Context appContext) {
        context = appContext;
    }

    /** The device has no network connection now. */
    public static boolean isOffline() {
        // Uses the context stored by init, so it fails if init was never called.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = manager.getActiveNetworkInfo();
        // No active network counts as offline, as does a network that is present but not
        // connected.
        return network == null || !network.isConnected();
    }
}
