/*
 * Keeps the on/off switch for share links together with their configuration entries. Links start
 * disabled, and an entry such as the domain is found by key through ConfigEntryList.getEntry.
 */
package app.config;

/**
 * Share links to a reference: whether they are made, and the domain they point at
 * (BRANCH_LINK_DOMAIN), e.g. "https://example.org/app" gives ".../app?ref=C01/JHN/3".
 */
public class LinkConfig {

    private boolean enabled = false;
    /**
     * Final, and getEntries returns this same list, so entries are added to it directly.
     */
    private final ConfigEntryList entries = new ConfigEntryList();

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public ConfigEntryList getEntries() {
        return entries;
    }
}
