/*
 * Text direction with an uppercase code; fromValue parses a code leniently and never returns null.
 */
package app.model2;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 TextDirection — LTR or RTL text direction.
 */
public enum TextDirection {
    LEFT_TO_RIGHT("LTR"),
    RIGHT_TO_LEFT("RTL");

    private static final Map LOOKUP = new HashMap();
    private String value;

    static {
        for (TextDirection textDirection : EnumSet.allOf(TextDirection.class))
            LOOKUP.put(textDirection.getValue(), textDirection);
    }

    TextDirection(String value) {
        this.value = value;
    }

    public static TextDirection fromValue(String value) {
        TextDirection textDirection = value != null ? (TextDirection) LOOKUP.get(value) : null;
        // An exact "LTR" or "RTL" match wins first; otherwise any casing of "rtl" gives
        // RIGHT_TO_LEFT, and null or any other text falls back to LEFT_TO_RIGHT.
        return textDirection == null ? value != null && value.equalsIgnoreCase("rtl") ? RIGHT_TO_LEFT : LEFT_TO_RIGHT : textDirection;
    }

    public String getValue() {
        return this.value;
    }

    /**
     * Compares the stored code, so only RIGHT_TO_LEFT returns true.
     */
    public boolean isRtl() {
        return this.value.equals("RTL");
    }
}
