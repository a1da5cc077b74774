/*
 * Sends a conversation to Anthropic's Messages API as a streamed request through
 * AIManager.streamInThread. sendMessages builds the request body at once, while the Retrofit
 * service and headers are created inside the call factory on the request thread. MESSAGES_STREAM
 * then turns each server-sent event into listener calls.
 */
package org.renvaren.app.lib.common.ai.anthropic;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.ResponseListener;

import app.util.StringUtils;

import retrofit2.Call;

/**
 * Calls Anthropic's Messages API, streamed.
 */
public class AnthropicManager extends AIManager {
    public static final String ANTHROPIC_VERSION = "2023-06-01";

    public AnthropicManager(AIProvider provider) {
        super(provider);
    }

    private AnthropicService getAnthropicService() {
        // A new Retrofit client and service are built for every request, so a base URL or key
        // changed on the provider is used from the next request on.
        return AIApiClient.getAIServiceRetrofit(getProvider()).create(AnthropicService.class);
    }

    protected Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        headers.put("x-api-key", getProvider().getApiKey());
        headers.put("anthropic-version", ANTHROPIC_VERSION);
        return headers;
    }

    @Override
    public void sendMessages(AIMessages messages, ResponseListener listener, String model) {
        // The messages are copied into a new list so that later changes to the caller's history do
        // not alter this request; the temperature is always sent.
        final AnthropicRequest request = new AnthropicRequest(getProvider(), getModel(model), new AIMessages(messages),
                getProvider().getTemperature(), true);
        streamInThread(new StreamCallFactory() {
            @Override
            public Call<ResponseBody> create() {
                return getAnthropicService().getMessagesStream(getAuthHeaders(), request);
            }
        }, MESSAGES_STREAM, listener);
    }

    /**
     * Messages API events: the text deltas of content_block_delta until message_stop; an error
     * event ends the reply with its message.
     */
    static final StreamHandler MESSAGES_STREAM = new StreamHandler() {
        @Override
        public boolean onEvent(String event, String data, ResponseListener listener) throws StreamError {
            // A data line that is not a JSON object throws a runtime exception, which
            // streamInThread reports as a failure.
            JsonObject object = JsonParser.parseString(data).getAsJsonObject();
            // The JSON "type" member wins; the name from the "event:" line is the fallback.
            String type = object.has("type") ? object.get("type").getAsString() : event;
            if ("content_block_delta".equals(type)) {
                JsonObject delta = object.getAsJsonObject("delta");
                // Deltas without text, and deltas with empty text, are skipped; any event type not
                // tested here falls through to false and is ignored.
                if (delta != null && delta.has("text")) {
                    String text = delta.get("text").getAsString();
                    if (StringUtils.isNotEmpty(text)) {
                        listener.onResponseSuccess(text);
                    }
                }
            } else if ("message_stop".equals(type)) {
                return true;
            } else if ("error".equals(type)) {
                // getErrorText takes the message from the nested error object of the event data.
                throw new StreamError(getErrorText(data));
            }
            return false;
        }
    };
}
