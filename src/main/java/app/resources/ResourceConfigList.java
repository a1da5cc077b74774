/*
 * A list of ResourceConfig kept to one entry per id by getOrCreate.
 */
package app.resources;

import java.util.ArrayList;

/**
 * The resource collection settings of a book collection.
 */
public class ResourceConfigList extends ArrayList<ResourceConfig> {
    /** The collection offers resources when it has resource settings. */
    public boolean isEnabled() {
        return !isEmpty();
    }

    /**
     * Scans by exact id. A missing id appends a new config with default flags, which also makes
     * isEnabled true.
     */
    public ResourceConfig getOrCreate(String id) {
        for (ResourceConfig config : this) {
            if (config.getId().equals(id)) {
                return config;
            }
        }
        ResourceConfig config = new ResourceConfig(id);
        add(config);
        return config;
    }
}
