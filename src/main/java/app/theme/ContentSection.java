/*
 * Names the two sections a content entry can belong to, each with a string key. A map built once
 * at class load from all constants lets fromKey turn a stored key back into its constant.
 */
package app.theme;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum ContentSection {

    MAIN("main"),
    NOTES("notes");

    private static final Map valuesByKey;
    static {
        valuesByKey = new HashMap();
        EnumSet set = EnumSet.allOf(ContentSection.class);
        for (Iterator i = set.iterator(); i.hasNext(); ) {
            ContentSection section = (ContentSection) i.next();
            valuesByKey.put(section.getKey(), section);
        }
    }

    private final String key;

    private ContentSection(String key) {
        this.key = key;
    }

    /**
     * Returns null both for a null key and for an unknown key. Lookup is case-sensitive, so
     * "notes" gives NOTES but "Notes" gives null.
     */
    public static ContentSection fromKey(String key) {
        return key != null ? (ContentSection) valuesByKey.get(key) : null;
    }

    public String getKey() {
        return key;
    }
}
