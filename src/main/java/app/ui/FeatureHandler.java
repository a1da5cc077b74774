package app.ui;

import android.content.Context;

import java.util.List;

/**
 * Default handler whose methods do nothing; subclasses override what they need.
 */
public class FeatureHandler {

    /**
     * Held but not read by the default methods.
     */
    private final Context context;

    public FeatureHandler(Context context) {
        this.context = context;
    }

    /** Returns null by default. */
    public List getChildren() {
        return null;
    }

    /** Returns false by default. */
    public boolean isEnabled() {
        return false;
    }

    /** Returns false by default. */
    public boolean isActive() {
        return false;
    }

    /** Does nothing by default. */
    public void onAccepted(PermissionHelper host) {}

    /** Returns false by default. */
    public boolean accepts(PermissionHelper ph) {
        return false;
    }
}
