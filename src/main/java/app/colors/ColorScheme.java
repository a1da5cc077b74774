/*
 * Keeps settings in list order and finds them by name, ignoring case, so addSetting never adds a
 * second setting of one name. A colour lookup starts at a setting and takes its value for the
 * theme. While that value names another setting, the lookup moves on to it. Several method names
 * lead to the same lookup or add.
 */
package app.colors;

import java.util.ArrayList;
import java.util.List;

/**
 * The named colours of an app (or of its books), in order. getColor(name, theme) follows values
 * that name another setting until it reaches a colour.
 */
public class ColorScheme extends ArrayList<ColorSetting> {

    private final String name;

    public ColorScheme() {
        this("");
    }

    public ColorScheme(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The setting with this name (compared ignoring case), or null. */
    public ColorSetting findSetting(String name) {
        if (name == null) return null;
        for (ColorSetting setting : this) {
            if (setting.getName().equalsIgnoreCase(name)) {
                return setting;
            }
        }
        return null;
    }

    public ColorSetting getSetting(String name) {
        return findSetting(name);
    }

    public ColorSetting getColor(String name) {
        return findSetting(name);
    }

    public boolean hasSetting(String name) {
        return findSetting(name) != null;
    }

    public boolean hasColor(String name) {
        return hasSetting(name);
    }

    /** Adds a setting with no values at the end; an existing setting of that name is returned as is. */
    public ColorSetting addSetting(String name) {
        // Adding a name already present, in any case, leaves the list unchanged.
        ColorSetting setting = findSetting(name);
        if (setting == null) {
            setting = new ColorSetting(name);
            add(setting);
        }
        return setting;
    }

    public ColorSetting addColor(String name) {
        return addSetting(name);
    }

    /** Sets the colour of a setting for one theme, adding the setting when it is missing. */
    public void setColor(String name, String theme, String value) {
        addSetting(name).setValue(theme, value);
    }

    /**
     * The colour of the setting for the theme, following names of other settings (at most as many
     * steps as there are settings, so a loop ends). "" when there is no such setting.
     */
    public String getColor(String name, String theme) {
        ColorSetting setting = findSetting(name);
        if (setting == null) return "";
        String value = setting.resolveValue(theme);
        // The loop is capped at size() steps, so a cycle such as A -> B -> A ends after that many
        // hops and returns the value it reached.
        for (int i = 0; i < size(); i++) {
            ColorSetting next = findSetting(value);
            // A value that names no setting is taken as the colour, and a setting that names
            // itself stops at once. E.g. Accent = "PrimaryColor" and PrimaryColor = "#2196F3"
            // gives "#2196F3".
            if (next == null || next == setting) break;
            setting = next;
            value = next.resolveValue(theme);
        }
        return value;
    }

    public String get(String name, String theme) {
        return getColor(name, theme);
    }

    /** Puts the settings named in the list first, in the list's order; the others follow as they were. */
    public void orderBy(List names) {
        List<ColorSetting> ordered = new ArrayList<>();
        // Unknown names and repeated names are skipped, so each setting appears once.
        for (Object name : names) {
            ColorSetting setting = findSetting((String) name);
            if (setting != null && !ordered.contains(setting)) {
                ordered.add(setting);
            }
        }
        for (ColorSetting setting : this) {
            if (!ordered.contains(setting)) {
                ordered.add(setting);
            }
        }
        // Rebuilds this same list in place, so holders of the scheme see the new order.
        clear();
        addAll(ordered);
    }
}
