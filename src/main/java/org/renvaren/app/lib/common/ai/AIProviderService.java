/*
 * Lists the supported services, each with the text that names it in the app definition and its
 * default API base URL. A static map from text to constant, filled once when the class loads,
 * backs fromString.
 */
package org.renvaren.app.lib.common.ai;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * The AI services an assistant provider can use, each with its text in the app definition and the
 * base URL its API is reached at unless the provider gives its own.
 */
public enum AIProviderService {
    OPENAI("openai", "https://api.openai.com/v1/"),
    GLOO("gloo", "https://platform.ai.gloo.com/"),
    ANTHROPIC("anthropic", "https://api.anthropic.com/v1/");

    /**
     * Declared before the static block, so it exists when the block fills it; the enum constants
     * themselves are created before both.
     */
    private static final Map<String, AIProviderService> mlookup = new HashMap<>();

    private final String mText;
    private final String mDefaultBaseUrl;

    AIProviderService(String text, String defaultBaseUrl) {
        this.mText = text;
        this.mDefaultBaseUrl = defaultBaseUrl;
    }

    static {
        for (AIProviderService service : EnumSet.allOf(AIProviderService.class)) {
            mlookup.put(service.getText(), service);
        }
    }

    public String getText() {
        return mText;
    }

    public String getDefaultBaseUrl() {
        return mDefaultBaseUrl;
    }

    /**
     * Returns null for null or unknown text.
     */
    public static AIProviderService fromString(String text) {
        if (text != null) {
            // The match is exact and case-sensitive: "anthropic" finds ANTHROPIC, but "Anthropic"
            // gives null.
            return mlookup.get(text);
        }
        return null;
    }
}
