package app.style;

import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.Map;

/** The marker styles by name (exact, case-sensitive as markers are). */
public class StyleRegistry {

    private final Map<String, StyleDefinition> styles = new LinkedHashMap<>();

    public StyleDefinition find(String name) {
        return styles.get(name);
    }

    public boolean hasStyle(String name) {
        return styles.containsKey(name);
    }

    /** The style of that name, now of the given type; created with no flags when missing. */
    public StyleDefinition getOrCreate(String name, StyleType type) {
        StyleDefinition style = styles.get(name);
        if (style == null) {
            style = new StyleDefinition(name, type);
            styles.put(name, style);
        } else {
            style.setType(type);
        }
        return style;
    }

    public StyleDefinition addStyle(String name, StyleType type, EnumSet<StyleFlag> flags) {
        StyleDefinition style = getOrCreate(name, type);
        style.setFlags(flags);
        return style;
    }
}
