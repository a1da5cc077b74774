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

    /** Sets the entry's value, adding the entry when there is none yet. */
    public void setEntry(ConfigKey key, String value) {
        ConfigEntry entry = getEntry(key);
        if (entry == null) {
            add(new ConfigEntry(key, value));
        } else {
            entry.setValue(value);
        }
    }
}
