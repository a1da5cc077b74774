/*
 * Holds the Context given at construction and nothing else.
 */
package audio.download;

import android.content.Context;

/**
 * The application's downloads (see AiAppBase.getDownloadController).
 */
public class DownloadController {
    private final Context context;

    public DownloadController(Context context) {
        this.context = context;
    }
}
