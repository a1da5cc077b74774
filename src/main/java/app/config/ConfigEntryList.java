/*
 * A list of configuration entries searched by key; getEntry returns the first match, or null when
 * none matches.
 */
package app.config;

import java.util.ArrayList;

public class ConfigEntryList extends ArrayList<ConfigEntry> {

    public ConfigEntry getEntry(ConfigKey key) {
        for (ConfigEntry entry : this) {
            if (entry.getKey() == key) {
                return entry;
            }
        }
        return null;
    }
}
