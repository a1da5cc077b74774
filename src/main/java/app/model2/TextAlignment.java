/*
 * Horizontal alignment options, each with a lowercase string value. A map from value to constant
 * is filled when the enum loads, and getValue returns the string form.
 */
package app.model2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 TextAlignment — horizontal text alignment option.
 */
public enum TextAlignment {
    CENTER  ("center"),
    LEFT    ("left"),
    RIGHT   ("right");

    private static final Map LOOKUP = new HashMap();
    private String value;

    static {
        for (TextAlignment textAlignment : EnumSet.allOf(TextAlignment.class))
            LOOKUP.put(textAlignment.getValue(), textAlignment);
    }

    TextAlignment(String value) {
        this.value = value;
    }

    public String getValue() {
        return this.value;
    }
}
