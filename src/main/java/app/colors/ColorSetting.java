/*
 * Stores one value per theme in the order the values were set and resolves a theme through
 * fallbacks.
 */
package app.colors;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named colour with one value per colour theme. A value is a colour ("#F2F2F2", "blue") or the
 * name of another setting of the scheme ("PrimaryColor"), which the scheme follows when it
 * resolves colours.
 */
public class ColorSetting {

    private final String name;
    /**
     * The insertion order matters, because resolveValue falls back to the first theme that was
     * set.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private boolean builtIn;

    public ColorSetting(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setValue(String theme, String value) {
        values.put(theme, value);
    }

    public void setColor(String theme, String value) {
        setValue(theme, value);
    }

    public boolean hasColor(String theme) {
        return values.containsKey(theme);
    }

    /** The value for the theme as stored, or null. */
    public String getValue(String theme) {
        return values.get(theme);
    }

    /**
     * The value for the theme; a theme without its own value takes the Normal value, and with no
     * Normal value either, the first value set. "" when the setting has no value at all.
     */
    public String resolveValue(String theme) {
        String value = values.get(theme);
        // E.g. with values {Dark: "#000"}, a lookup for Sepia finds neither Sepia nor Normal and
        // returns "#000", the first value.
        if (value == null) value = values.get(ColorItem.DEFAULT_NAME);
        if (value == null && !values.isEmpty()) value = values.values().iterator().next();
        return value != null ? value : "";
    }

    public void setBuiltIn(boolean builtIn) {
        this.builtIn = builtIn;
    }
}
