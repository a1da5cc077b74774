/*
 * Looks themes up by name, ignoring case. The first match in list order is returned.
 */
package app.colors;

import java.util.ArrayList;

/** The colour themes of an app, in the order they were added. */
public class ColorList extends ArrayList<ColorItem> {

    public ColorItem findItem(String name) {
        for (ColorItem item : this) {
            if (item.getName().equalsIgnoreCase(name)) {
                return item;
            }
        }
        return null;
    }

    public boolean containsName(String name) {
        // A null name gives false before any lookup.
        return name != null && findItem(name) != null;
    }
}
