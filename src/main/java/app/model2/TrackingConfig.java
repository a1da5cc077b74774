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

    public void setAllowed(boolean allowed) {
        this.allowed = allowed;
    }

    public boolean isEnabledByDefault() {
        return enabledByDefault;
    }

    public void setEnabledByDefault(boolean enabledByDefault) {
        this.enabledByDefault = enabledByDefault;
    }

    /**
     * The analytics component the app then needs, or null when analytics is off.
     */
    public ComponentList getFeature() {
        if (!enabled) {
            return null;
        }
        ComponentListBuilder builder = new ComponentListBuilder();
        builder.addComponent(0, "Analytics");
        return builder.build();
    }
}
