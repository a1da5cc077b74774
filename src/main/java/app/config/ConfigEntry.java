/*
 * Pairs a ConfigKey with its text value; the key is final and is set once by the constructor.
 */
package app.config;

public class ConfigEntry {

    private final ConfigKey key;
    private String value;

    public ConfigEntry(ConfigKey key, String value) {
        this.key = key;
        this.value = value;
    }

    public ConfigKey getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }
}
