/*
 * A raw list of NamedItem objects. addItem appends a new item with the given id, and findItem
 * returns the first item whose id, name or alias equals the trimmed key, ignoring case.
 */
package app.model2;

import java.util.ArrayList;

import app.util.StringUtils;

public class NamedEntryList extends ArrayList {
    public NamedItem addItem(String id) {
        NamedItem namedItem = new NamedItem();
        namedItem.setId(id);
        add(namedItem);
        return namedItem;
    }

    public NamedItem findItem(String key) {
        // A key that is empty, or becomes empty after trim, returns null without scanning.
        if (StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty((key = key.trim()))) {
            for (Object entry : this) {
                NamedItem namedItem = (NamedItem) entry;
                if (key.equalsIgnoreCase(namedItem.getId()) || key.equalsIgnoreCase(namedItem.getName()) || key.equalsIgnoreCase(namedItem.getAlias()))
                    return namedItem;
            }
        }
        return null;
    }
}
