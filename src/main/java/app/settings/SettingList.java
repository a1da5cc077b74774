/*
 * An ordered list of SettingItem; an item's index is the number the settings page puts in its
 * link.
 */
package app.settings;

import java.util.ArrayList;

/**
 * The entries of the settings screen, in the order they are shown.
 */
public class SettingList extends ArrayList<SettingItem> {
    /**
     * Adds a new entry of that kind and returns it for filling in.
     */
    public SettingItem addItem(SettingType type) {
        SettingItem item = new SettingItem();
        item.setType(type);
        add(item);
        return item;
    }

    /** The entry with that key; null if there is none. */
    public SettingItem find(String key) {
        // Calls key.equals on each item, so items without a key are skipped and the first of
        // duplicate keys wins. A null argument throws NullPointerException.
        for (SettingItem item : this) {
            if (key.equals(item.getKey())) {
                return item;
            }
        }
        return null;
    }
}
