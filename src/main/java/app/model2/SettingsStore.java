/*
 * An in-memory key-value store backed by a raw HashMap, so its values last only as long as the
 * object. Each getter checks the stored object's type with instanceof, so a key holding another
 * type, or no value, gives the caller's default. For example, putInt("n", 3) followed by
 * getBoolean("n", false) gives false. All types share one key space.
 */
package app.model2;

import java.util.HashMap;
import java.util.Map;

/**
 * Values kept while the app runs (flags, counters, cached numbers), each read with the default
 * the caller gives when it was never stored.
 */
public class SettingsStore {
    private final Map values = new HashMap();

    public boolean getBoolean(String key, boolean defaultValue) {
        Object value = values.get(key);
        return value instanceof Boolean ? ((Boolean) value).booleanValue() : defaultValue;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, Boolean.valueOf(value));
    }

    public void setBoolean(String key, boolean value) {
        putBoolean(key, value);
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
    }

    public void putInt(String key, int value) {
        values.put(key, Integer.valueOf(value));
    }

    public String getString(String key, String defaultValue) {
        Object value = values.get(key);
        return value instanceof String ? (String) value : defaultValue;
    }

    public void putString(String key, String value) {
        // A null value is stored as a key that maps to null, and getString then returns the
        // default because null is not a String.
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }

    /** Keeps the filter a screen shows its list with, under the screen's id. */
    public void putFilter(int screenId, String filter) {
        // The "filter-" prefix keeps filter keys apart from other keys; screen 7 uses "filter-7".
        values.put("filter-" + screenId, filter);
    }

    public String getFilter(int screenId) {
        // The null default means a screen with no stored filter gives null.
        return getString("filter-" + screenId, null);
    }

    public void clear() {
        values.clear();
    }
}
