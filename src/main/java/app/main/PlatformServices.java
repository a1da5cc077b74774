/*
 * Wraps the device services one activity needs: a lazily created media controller, media scanning
 * of finished downloads and the toolbar's selector view. The media controller is built on the
 * application context. It is created on the first call to getMediaController and reused after
 * that.
 */
package app.main;

import android.app.Activity;
import android.media.MediaScannerConnection;
import android.net.Uri;

import app.ui.MediaController;
import app.ui.SelectorView;

/**
 * What the app asks of the platform it runs on: the toolbar selector and the services of the
 * device.
 */
public class PlatformServices {
    private final Activity activity;

    public PlatformServices(Activity activity) {
        this.activity = activity;
    }

    private MediaController mediaController;

    public MediaController getMediaController() {
        if (mediaController == null) {
            // The application context is used rather than the activity, so the controller does not
            // hold on to the activity.
            mediaController = new MediaController(activity.getApplicationContext());
        }
        return mediaController;
    }

    /** A file the system's download manager finished is shown to the media scanner. */
    public void onFileDownloaded(String uri) {
        Uri fileUri = Uri.parse(uri);
        // Only file: URIs with a path are scanned; content: URIs and others are ignored.
        if ("file".equals(fileUri.getScheme()) && fileUri.getPath() != null) {
            MediaScannerConnection.scanFile(activity, new String[]{fileUri.getPath()}, null, null);
        }
    }

    /** The account pages' sign-in service (app.ui.AccountRequest) is there. */
    public boolean hasUserAccounts() {
        return true;
    }

    /** The book and chapter selector of the toolbar. */
    public SelectorView createSelectorView(Activity activity, int toolbarStyle) {
        return new SelectorView(activity, toolbarStyle);
    }
}
