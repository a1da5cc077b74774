/*
 * Holds the deep-link switches and an ordered list of prefixes. Both switches start false, and
 * only enabled has a setter here. Each addPrefix call wraps the text in a new DeepLinkPrefix, so
 * duplicates are kept.
 */
package app.deeplink;

import java.util.ArrayList;

/**
 * The deep links of the app definition: whether links open the app, the link prefixes it
 * answers to, and whether a deferred link (one followed before the app was installed) is asked
 * for at the first start.
 */
public class DeepLinkConfig {
    private boolean enabled = false;
    private boolean deferredEnabled = false;
    private final ArrayList<DeepLinkPrefix> prefixes = new ArrayList<>();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isDeferredEnabled() {
        return deferredEnabled;
    }

    /**
     * Returns this same list, so changes made through it are seen by later readers.
     */
    public ArrayList getPrefixes() {
        return prefixes;
    }

    public void addPrefix(String prefix) {
        prefixes.add(new DeepLinkPrefix(prefix));
    }
}
