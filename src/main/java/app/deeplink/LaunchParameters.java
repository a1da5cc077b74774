package app.deeplink;

import android.net.Uri;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The named values a deep link carries, e.g. "ref" = "JHN.3.16" and those of its query string.
 */
public class LaunchParameters {
    /**
     * Insertion-ordered: a later put, or a query pair with the same name, replaces the value but
     * keeps the name's first position.
     */
    private final Map<String, String> values = new LinkedHashMap<>();

    public void clear() {
        values.clear();
    }

    public void put(String name, String value) {
        values.put(name, value);
    }

    public boolean has(String name) {
        return values.containsKey(name);
    }

    /** "" when the name is not there. */
    public String getString(String name) {
        // A name stored with a null value also reads as "", while has still reports it as present.
        String value = values.get(name);
        return value != null ? value : "";
    }

    /** Adds the values of a query string such as "audio=1&amp;v=2" (decoded). */
    public void parseQuery(String query) {
        if (query == null || query.length() == 0) {
            return;
        }
        // For "audio=1&flag&=x" the pairs give audio "1", flag "" and "" "x"; the empty parts
        // produced by "&&" are skipped.
        for (String pair : query.split("&")) {
            if (pair.length() > 0) {
                // Only the first '=' splits, so "q=a=b" stores "a=b" under q.
                int equals = pair.indexOf('=');
                String name = equals >= 0 ? pair.substring(0, equals) : pair;
                String value = equals >= 0 ? pair.substring(equals + 1) : "";
                // Names and values are decoded separately after splitting, so an encoded '&' or
                // '=' does not split a pair.
                values.put(Uri.decode(name), Uri.decode(value));
            }
        }
    }
}
