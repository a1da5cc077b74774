/*
 * A list of ResourceEntry kept to one per id by getOrCreate, with a shared Catalog held beside the
 * entries.
 */
package app.resources;

import app.model2.Catalog;

import java.util.ArrayList;

/**
 * The resource collections of the app, with the settings they share.
 */
public class ResourceList extends ArrayList<ResourceEntry> {
    private final Catalog entries = new Catalog();

    public Catalog getEntries() {
        return entries;
    }

    /**
     * Scans by exact id; an unknown id appends a new empty entry.
     */
    public ResourceEntry getOrCreate(String id) {
        for (ResourceEntry entry : this) {
            if (entry.getId().equals(id)) {
                return entry;
            }
        }
        ResourceEntry entry = new ResourceEntry(id);
        add(entry);
        return entry;
    }
}
