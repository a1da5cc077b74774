package app.ui;

import android.content.Context;

/**
 * Hook that subclasses may override; the default does nothing.
 */
public class StartupHook {

    /**
     * Does nothing by default.
     *
     * @param context the calling context
     */
    public void onInitialize(Context context) {
    }
}
