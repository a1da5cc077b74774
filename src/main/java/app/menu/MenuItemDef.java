/*
 * Holds one drawer item's fixed type and a map of its values keyed by ItemField; setValue fills
 * the map and getValue reads it.
 */
package app.menu;

import java.util.EnumMap;
import java.util.Map;

import app.common.ItemField;

/**
 * An item the app definition adds to the navigation drawer: what it opens (its type) and its
 * values (the data it opens, its title ...).
 */
public class MenuItemDef {
    private final MenuItemType type;
    /**
     * An EnumMap keeps one value per field, so setting a field again replaces it.
     */
    private final Map<ItemField, String> values = new EnumMap<>(ItemField.class);

    public MenuItemDef(MenuItemType type) {
        this.type = type;
    }

    public MenuItemType getType() {
        return type;
    }

    /** "" when the item has no such value. */
    public String getValue(ItemField field) {
        // A field explicitly set to null also reads as "".
        String value = values.get(field);
        return value != null ? value : "";
    }

    public void setValue(ItemField field, String value) {
        values.put(field, value);
    }
}
