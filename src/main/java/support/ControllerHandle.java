/*
 * Pairs an Activity with an int id. Both are fixed at construction and returned as given, so a
 * handle always refers to the same activity and id.
 */
package support;

import android.app.Activity;

/**
 * A screen's handle on the application's controller: the activity it acts for and the screen's id
 * (AppHost.createControllerHandle).
 */
public class ControllerHandle {
    private final Activity activity;
    private final int id;

    public ControllerHandle(Activity activity, int id) {
        this.activity = activity;
        this.id = id;
    }

    public Activity getActivity() {
        return activity;
    }

    public int getId() {
        return id;
    }
}
