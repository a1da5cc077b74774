/*
 * A string map of an item's settings whose readers treat a missing or empty value as absent and
 * fall back to a default; flags match only "true", in any case.
 */
package app.verse;

import app.util.StringUtils;

import java.util.HashMap;

/**
 * The named settings of a contents item, e.g. "image-width" = "40%", "visible-items" = "3".
 */
public class ContentAttributes extends HashMap<String, String> {

    public String getAttribute(String name, String defaultValue) {
        String value = get(name);
        return StringUtils.isNotEmpty(value) ? value : defaultValue;
    }

    /** True unless the link says "from-link" false: the passage opens as one reached by a link (kept in history). */
    public boolean isFromLink() {
        // A missing key gives true; only an explicit "false", in any case, turns it off.
        return !"false".equalsIgnoreCase(get("from-link"));
    }

    public boolean getFlag(String name) {
        return "true".equalsIgnoreCase(get(name));
    }

    public int getInt(String name, int defaultValue) {
        String value = get(name);
        if (StringUtils.isNotEmpty(value)) {
            try {
                // The value is trimmed before parsing, so " 3 " gives 3, while "3.5" or "abc"
                // gives the default.
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
