/*
 * Says which fonts a font list covers: all, selected, or those of a book collection. Each scope
 * has a string key, and fromKey maps it back through a map built once at load, giving null for
 * null or unknown keys.
 */
package app.theme;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public enum FontScope {

    ALL_FONTS("all"),

    SELECTED_FONTS("selected"),

    BOOK_COLLECTION_FONTS("book-collection");

    private static final Map valuesByKey;
    static {
        valuesByKey = new HashMap();
        EnumSet set = EnumSet.allOf(FontScope.class);
        for (Iterator i = set.iterator(); i.hasNext(); ) {
            FontScope scope = (FontScope) i.next();
            valuesByKey.put(scope.getKey(), scope);
        }
    }

    private final String key;

    private FontScope(String key) {
        this.key = key;
    }

    public static FontScope fromKey(String key) {
        return key != null ? (FontScope) valuesByKey.get(key) : null;
    }

    public String getKey() {
        return key;
    }
}
