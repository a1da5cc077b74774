/*
 * Reads the Bloom Player settings from the catalog it is given and keeps no other state.
 */
package app.builder;

import app.model2.Catalog;

/**
 * The app definition's settings of the Bloom Player that shows Bloom books.
 */
public class BloomSettings {
    private final Catalog config;

    public BloomSettings(Catalog config) {
        this.config = config;
    }

    /** The player runs as an app of its own ("bloom-player-independent"). */
    public boolean isIndependent() {
        // Nothing is cached: each call asks the catalog again.
        return config.getBoolean("bloom-player-independent");
    }
}
