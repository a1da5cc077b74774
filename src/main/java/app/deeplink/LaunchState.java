/*
 * Owns the parameters of the launch link and a flag that handle sets. The parameters object is
 * final and is filled in place.
 */
package app.deeplink;

import android.app.Activity;

import app.ui.CompletionCallback;

/**
 * What the app was started with: the parameters of its deep link ("ref" and the query values),
 * and whether the deferred deep link was handled.
 */
public class LaunchState {
    private final LaunchParameters parameters = new LaunchParameters();
    private boolean handled = false;

    public LaunchParameters getParameters() {
        return parameters;
    }

    public boolean isHandled() {
        return handled;
    }

    /**
     * Handles the deferred deep link once. No deferred link service is part of the app, so no
     * further parameters come from it; the callback runs at once.
     */
    public void handle(Activity activity, CompletionCallback callback) {
        // The flag is set before the callback runs, so code in onComplete already sees isHandled
        // return true.
        handled = true;
        // A null callback is allowed and is simply skipped.
        if (callback != null) {
            callback.onComplete();
        }
    }
}
