/*
 * Maps routing mode texts, including model-provider, to constants, using the same exact-text
 * lookup as the other setting enums.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooRoutingMode {
    AUTO_ROUTING("auto"),
    MODEL_PROVIDER("model-provider"),
    MODEL_CHOICE("model-choice");

    /**
     * Populated in the static block. fromString returns null for null or unknown text, and
     * matching is case-sensitive.
     */
    private static final Map<String, GlooRoutingMode> mlookup = new HashMap<>();

    private final String mText;

    GlooRoutingMode(String text) {
        this.mText = text;
    }

    static {
        for (GlooRoutingMode mode : EnumSet.allOf(GlooRoutingMode.class)) {
            mlookup.put(mode.getText(), mode);
        }
    }

    public String getText() {
        return mText;
    }

    public static GlooRoutingMode fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }
}
