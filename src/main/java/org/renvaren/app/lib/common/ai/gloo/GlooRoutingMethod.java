/*
 * Lists the routing modes read from the gloo-routing-mode feature setting. GlooChatRequest uses
 * them to choose auto routing, a model family or a specific model.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooRoutingMethod {
    AUTO_ROUTING("auto"),
    MODEL_FAMILY("model-family"),
    MODEL_CHOICE("model-choice");

    /**
     * Built once from each constant's text. Lookups are exact, and null or unmatched text yields
     * null, which GlooChatRequest treats as auto routing.
     */
    private static final Map<String, GlooRoutingMethod> mlookup = new HashMap<>();

    private final String mText;

    GlooRoutingMethod(String text) {
        this.mText = text;
    }

    static {
        for (GlooRoutingMethod method : EnumSet.allOf(GlooRoutingMethod.class)) {
            mlookup.put(method.getText(), method);
        }
    }

    public String getText() {
        return mText;
    }

    public static GlooRoutingMethod fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }
}
