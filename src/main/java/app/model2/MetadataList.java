/*
 * Metadata items in a list searched by exact, case-sensitive name. findItem is the single lookup
 * that every other method goes through, so when names are duplicated only the first item is read,
 * changed or removed. setText and its alias put update the item in place or append a new one.
 */
package app.model2;

import java.util.ArrayList;

/**
 * Metadata entries by name, in the order they were added.
 */
public class MetadataList extends ArrayList<MetadataItem> {

    /**
     * The first entry with exactly this name, or null.
     */
    public MetadataItem findItem(String name) {
        for (MetadataItem item : this) {
            if (item.getName().equals(name)) {
                return item;
            }
        }
        return null;
    }

    /**
     * The content of the named entry, or null when there is none.
     */
    public String getText(String name) {
        MetadataItem item = findItem(name);
        return item != null ? item.getContent() : null;
    }

    public String getValue(String name) {
        return getText(name);
    }

    /**
     * Replaces the content of the named entry, adding the entry when there is none.
     */
    public void setText(String name, String text) {
        MetadataItem item = findItem(name);
        if (item != null) {
            item.setText(text);
        } else {
            add(new MetadataItem(name, text));
        }
    }

    public void put(String name, String text) {
        setText(name, text);
    }

    public void removeItem(String name) {
        MetadataItem item = findItem(name);
        if (item != null) {
            // remove(Object) drops the first element equal to the found item. MetadataItem has no
            // equals of its own, so that element is this very instance.
            remove(item);
        }
    }
}
