/*
 * Lists the traditions a chat request can specify. GlooChatRequest sends the chosen text as
 * tradition and defaults to evangelical.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum GlooTradition {
    GENERAL_CHRISTIAN("general"),
    EVANGELICAL("evangelical"),
    CATHOLIC("catholic"),
    MAINLINE("mainline");

    /**
     * Built once from every constant's text. fromString is exact and case-sensitive, and it
     * returns null for null or unknown input.
     */
    private static final Map<String, GlooTradition> mlookup = new HashMap<>();

    private final String mText;

    GlooTradition(String text) {
        this.mText = text;
    }

    static {
        for (GlooTradition tradition : EnumSet.allOf(GlooTradition.class)) {
            mlookup.put(tradition.getText(), tradition);
        }
    }

    public String getText() {
        return mText;
    }

    public static GlooTradition fromString(String text) {
        if (text != null) {
            return mlookup.get(text);
        }
        return null;
    }
}
