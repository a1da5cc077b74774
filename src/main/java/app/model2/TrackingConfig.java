/*
 * Collects three analytics flags from key-value settings and turns the enabled flag into a
 * component list. All three flags are false until they are set. setValue is the only writer of
 * allowed and enabledByDefault, while enabled can also be written through setEnabled.
 */
package app.model2;

import app.util.ComponentList;
import app.util.ComponentListBuilder;

/**
 * The app's analytics settings: whether analytics is on, whether the user is offered the
 * "share usage data" setting, and that setting's default.
 */
public class TrackingConfig {
    private boolean enabled;
    private boolean allowed;
    private boolean enabledByDefault;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    /**
     * A setting of the app definition's analytics section: "enabled", "allow-share-usage-data"
     * (the user is offered the setting) and "share-usage-data" (its default).
     */
    public void setValue(String key, String value) {
        // Only the exact lower-case string "true" turns a flag on. "TRUE", "yes" or null turn it
        // off, and a known key always overwrites its flag.
        boolean on = "true".equals(value);
        // Keys are compared exactly. An unknown key changes nothing, and a null key throws from
        // key.equals.
        if (key.equals("enabled")) {
            enabled = on;
        } else if (key.equals("allow-share-usage-data")) {
            allowed = on;
        } else if (key.equals("share-usage-data")) {
            enabledByDefault = on;
        }
    }

    /**
     * The analytics component the app then needs, or null when analytics is off.
     */
    public ComponentList getFeature() {
        if (!enabled) {
            return null;
        }
        // Each call uses a new builder and returns a fresh list holding one component,
        // "Analytics", added with the argument 0.
        ComponentListBuilder builder = new ComponentListBuilder();
        builder.addComponent(0, "Analytics");
        return builder.build();
    }
}
