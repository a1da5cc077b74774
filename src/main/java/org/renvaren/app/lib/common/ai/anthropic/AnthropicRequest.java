/*
 * Holds the body of one Messages API request, which Gson serializes by the SerializedName keys.
 * The constructor moves the system text out of the messages into its own member and applies the
 * provider's token limit or the default.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;

import app.util.StringUtils;

/**
 * Request of Anthropic's Messages API. The system text goes apart from the messages, and
 * max_tokens is required (1024 when the provider sets none).
 */
public class AnthropicRequest {
    @SerializedName("model")
    private final String mModel;
    @SerializedName("max_tokens")
    private final int mMaxTokens;
    /**
     * Stays null when there is no system text. Gson's default settings leave null members out, so
     * no system key is sent.
     */
    @SerializedName("system")
    private String mSystem;
    @SerializedName("messages")
    private final AIMessages mMessages;
    @SerializedName("temperature")
    private final Float mTemperature;
    @SerializedName("stream")
    private final boolean mStream;

    public AnthropicRequest(AIProvider provider, String model, AIMessages messages, float temperature, boolean stream) {
        mModel = model;
        Integer maxTokens = provider.getMaxTokens();
        // Example: a "max-tokens" feature of 2000 sends 2000; one that is unset or not positive
        // sends 1024.
        mMaxTokens = maxTokens != null ? maxTokens : 1024;
        String system = messages.getSystemText();
        if (StringUtils.hasText(system)) {
            mSystem = system;
        }
        // withoutSystem keeps the system text from being sent twice, once in the system member and
        // once as a message.
        mMessages = messages.withoutSystem();
        mTemperature = temperature;
        mStream = stream;
    }
}
