/*
 * Expiry rule kinds, each tied to a short string key. fromKey maps a key back through a map built
 * once when the enum loads. Matching is exact and case-sensitive, and a null or unknown key gives
 * null.
 */
package app.model2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ExpiryType {
    NONE("none"),
    TIME_LIMIT_DAYS("days"),
    EXPIRY_DATE("date");

    private static final Map lookup;
    private String key;

    static {
        HashMap map = new HashMap();
        lookup = map;
        for (ExpiryType expiryType : EnumSet.allOf(ExpiryType.class))
            map.put(expiryType.getKey(), expiryType);
    }

    ExpiryType(String str) {
        this.key = str;
    }

    public static ExpiryType fromKey(String str) {
        if (str == null) {
            return null;
        }
        return (ExpiryType) lookup.get(str);
    }

    public String getKey() {
        return this.key;
    }
}
