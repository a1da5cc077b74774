/*
 * Two locations, each with a string key. A static map, built when the enum loads, turns a stored
 * key back into its constant.
 */
package app.storage;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * StorageLocation — where downloaded media files are kept: the shared MediaStore or the app's own
 * data folder.
 */
public enum StorageLocation {
    MEDIA_STORE("media-store"),
    APP_SPECIFIC("app-specific");

    private static final Map lookup = new HashMap();
    private final String key;

    static {
        // Fills the reverse map once; keys must differ, since a repeat would overwrite the earlier
        // constant.
        for (StorageLocation location : EnumSet.allOf(StorageLocation.class))
            lookup.put(location.getKey(), location);
    }

    StorageLocation(String key) {
        this.key = key;
    }

    /**
     * Exact key lookup; null or an unknown key gives null.
     */
    public static StorageLocation fromValue(String value) {
        if (value == null) {
            return null;
        }
        // Case-sensitive: "Media-Store" gives null.
        return (StorageLocation) lookup.get(value);
    }

    public String getKey() {
        return this.key;
    }
}
