/*
 * Has a single constant, which serves as the lookup key of ConfigEntryList.getEntry.
 */
package app.config;

/**
 * The entries of the link configuration (deep links to a reference).
 */
public enum ConfigKey {
    BRANCH_LINK_DOMAIN
}
