/*
 * Update modes, each with a string value; fromValue maps a string back through a map filled once
 * when the enum loads.
 */
package app.model2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum UpdatePolicy {
    ALWAYS_PROMPT("prompt"),
    AUTOMATIC("auto"),
    AUTOMATIC_IF_WIFI("auto-wifi");

    private static final Map lookup;
    private String value;

    static {
        lookup = new HashMap();
        for (UpdatePolicy policy : EnumSet.allOf(UpdatePolicy.class))
            lookup.put(policy.getValue(), policy);
        // The boolean strings also parse: "true" gives AUTOMATIC and "false" gives ALWAYS_PROMPT.
        // Matching is case-sensitive, so "TRUE" gives null.
        lookup.put("true", AUTOMATIC);
        lookup.put("false", ALWAYS_PROMPT);
    }

    private UpdatePolicy(String value) {
        this.value = value;
    }

    public static UpdatePolicy fromValue(String value) {
        if (value == null) {
            return null;
        }
        return (UpdatePolicy) lookup.get(value);
    }

    public String getValue() {
        return this.value;
    }
}
