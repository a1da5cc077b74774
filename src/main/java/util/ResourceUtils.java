/*
 * Looks names up in a fixed table filled once when the class loads.
 */
package util;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Turns the basic CSS colour names into "#RRGGBB" values; other text is returned unchanged.
 */
public class ResourceUtils {
    private static final Map COLORS = new HashMap();

    static {
        COLORS.put("black", "#000000");
        COLORS.put("white", "#FFFFFF");
        COLORS.put("red", "#FF0000");
        COLORS.put("green", "#008000");
        COLORS.put("blue", "#0000FF");
        COLORS.put("yellow", "#FFFF00");
        COLORS.put("gray", "#808080");
        COLORS.put("grey", "#808080");
        COLORS.put("silver", "#C0C0C0");
        COLORS.put("maroon", "#800000");
        COLORS.put("navy", "#000080");
        COLORS.put("orange", "#FFA500");
        COLORS.put("purple", "#800080");
    }

    public static String expand(String name) {
        // Lowercasing with Locale.ROOT keeps "WHITE" or "Red" matching under any default locale. A
        // null name throws here, and a value such as "#123456" is not in the table and comes back
        // as given.
        String value = (String) COLORS.get(name.toLowerCase(Locale.ROOT));
        return value != null ? value : name;
    }
}
