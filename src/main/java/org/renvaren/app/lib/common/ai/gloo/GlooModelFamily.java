/*
 * Lists the model families a request can target. Each family is tied to the text read from
 * settings and sent as model_family.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooModelFamily {
    OPENAI("openai"),
    ANTHROPIC("anthropic"),
    GOOGLE("google"),
    OPEN_SOURCE("open source");

    /**
     * Filled once in the static block after all constants exist. fromString returns null for null
     * or unknown text, and matching is exact and case-sensitive, so "OpenAI" finds nothing.
     */
    private static final Map<String, GlooModelFamily> mlookup = new HashMap<>();

    private final String mText;

    GlooModelFamily(String text) {
        this.mText = text;
    }

    static {
        for (GlooModelFamily family : EnumSet.allOf(GlooModelFamily.class)) {
            mlookup.put(family.getText(), family);
        }
    }

    public String getText() {
        return mText;
    }

    public static GlooModelFamily fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }
}
