/*
 * Chat Completions request body serialized by Gson; AIChatRequest holds the messages and the
 * stream flag, and this class adds the rest.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;

/**
 * Request of OpenAI's chat completions endpoint.
 */
public class OpenAIChatRequest extends AIChatRequest {
    @SerializedName("model")
    private final String mModel;
    @SerializedName("temperature")
    private Float mTemperature;
    @SerializedName("max_completion_tokens")
    private Integer mMaxTokens;
    @SerializedName("user")
    private String mUser;

    /**
     * Temperature stays null for providers that do not support it, so Gson's default settings
     * leave it out of the JSON. The provider's max tokens are sent as max_completion_tokens.
     */
    public OpenAIChatRequest(AIProvider provider, String model, AIMessages messages, float temperature, boolean stream) {
        super(messages, stream);
        mModel = model;
        if (provider.isTemperatureSupported()) {
            mTemperature = temperature;
        }
        mMaxTokens = provider.getMaxTokens();
    }

    public void setUser(String user) {
        mUser = user;
    }
}
