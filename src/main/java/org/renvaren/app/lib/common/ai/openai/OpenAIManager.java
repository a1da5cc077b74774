/*
 * Sends a conversation to an OpenAI-style service and streams the reply to a ResponseListener.
 * sendMessages picks the API through usesResponsesApi, then gives streamInThread two things: a
 * factory that builds the request and Retrofit call, and a handler (RESPONSES_STREAM or
 * CHAT_STREAM) that turns each event into text or an error. On the Chat Completions path, a
 * client-credentials token is refreshed first when a subclass's getAuthToken supplies a call. That
 * token and its expiry are shared by every call on this manager, and getAuthHeaders prefers the
 * token over the API key.
 */
package org.renvaren.app.lib.common.ai.openai;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import okhttp3.Credentials;
import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.renvaren.app.lib.common.ai.ResponseListener;
import org.renvaren.app.lib.common.ai.gloo.AuthTokenResponse;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatRequest;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;
import org.renvaren.app.lib.common.ai.openai.responses.OpenAIResponsesRequest;
import org.renvaren.app.lib.common.ai.openai.responses.OpenAIResponsesTextDelta;

import app.util.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Calls the OpenAI API: the Responses API for OpenAI itself (unless its "openai-api" feature is
 * "chat-completions"), Chat Completions for the services that speak it (GlooManager). Both stream.
 */
public class OpenAIManager extends AIManager {
    /**
     * One shared Gson instance parses every stream event, and Gson is thread-safe for this use.
     */
    private static final Gson GSON = new Gson();

    /**
     * Sent only as the "user" field of Chat Completions requests; it stays null until setUser is
     * called.
     */
    private String mUser;
    private String mAccessToken;
    /**
     * Wall-clock milliseconds after which refreshAccessToken asks for a new token; it is 0 until
     * the first token arrives.
     */
    private long mAccessTokenExpiry;
    /**
     * Model for the chat request being built on the current thread; sendMessages sets it just
     * before createChatRequest and clears it just after.
     */
    private final ThreadLocal<String> mRequestModel = new ThreadLocal<>();

    public OpenAIManager(AIProvider provider) {
        super(provider);
    }

    private OpenAIService getOpenAIService() {
        return AIApiClient.getAIServiceRetrofit(getProvider()).create(OpenAIService.class);
    }

    /**
     * The UUID text loses its four hyphens, so the name is "user-" followed by 32 hex digits.
     */
    public String generateRandomUserName() {
        return "user-" + UUID.randomUUID().toString().replace("-", "");
    }

    public void setUser(String user) {
        mUser = user;
    }

    /**
     * Only the OPENAI service can use the Responses API. For that service, any "openai-api" value
     * other than "chat-completions", null included, selects Responses.
     */
    protected boolean usesResponsesApi() {
        return getProvider().getProviderService() == AIProviderService.OPENAI
                && !"chat-completions".equals(getProvider().getFeatures().getString("openai-api"));
    }

    /**
     * Falls back to the provider's model when no model was set on this thread, for example when
     * called outside sendMessages.
     */
    protected AIChatRequest createChatRequest(AIMessages messages, float temperature, boolean stream) {
        String model = mRequestModel.get();
        OpenAIChatRequest request = new OpenAIChatRequest(getProvider(), model != null ? model : getProvider().getModel(), messages, temperature, stream);
        request.setUser(mUser);
        return request;
    }

    /**
     * OpenAI takes the API key itself, so there is no token to request: null.
     */
    protected Call<AuthTokenResponse> getAuthToken(String authHeader) {
        // An overriding subclass returns a call here, and refreshAccessToken executes it with a
        // Basic header built from the provider's client id and secret.
        return null;
    }

    /**
     * Both casts assume the request came from createChatRequest; any other AIChatRequest subtype
     * fails with ClassCastException.
     */
    protected Call<OpenAIChatResponse> getChatCompletion(AIChatRequest request) {
        return getOpenAIService().getChatCompletion(getAuthHeaders(), (OpenAIChatRequest) request);
    }

    protected Call<ResponseBody> getChatCompletionStream(AIChatRequest request) {
        return getOpenAIService().getChatCompletionStream(getAuthHeaders(), (OpenAIChatRequest) request);
    }

    /**
     * The bearer token: the access token when the service gave one, else the API key.
     */
    protected Map<String, String> getAuthHeaders() {
        Map<String, String> headers = new HashMap<>();
        String token = mAccessToken != null ? mAccessToken : getProvider().getApiKey();
        headers.put("Authorization", "Bearer " + token);
        return headers;
    }

    /**
     * Requests a client-credentials token when the service uses them and the one held has
     * expired.
     */
    private synchronized void refreshAccessToken() throws IOException, StreamError {
        // A held, unexpired token returns here. Because the method is synchronized, a second
        // caller arriving at the same time waits, then takes this exit instead of requesting a
        // token again.
        if (mAccessToken != null && System.currentTimeMillis() < mAccessTokenExpiry) {
            return;
        }
        // The Basic header is built before it is known whether the service wants a token at all. A
        // null call means it does not, and nothing is changed.
        Call<AuthTokenResponse> call = getAuthToken(Credentials.basic(getProvider().getClientId(), getProvider().getClientSecret()));
        if (call == null) {
            return;
        }
        Response<AuthTokenResponse> response = call.execute();
        // A failed reply, an empty body or a blank token clears the cached token so the next call
        // tries again, and it ends this stream with the service's error text.
        if (!response.isSuccessful() || response.body() == null || StringUtils.isEmpty(response.body().getAccessToken())) {
            mAccessToken = null;
            throw new StreamError(getResponseErrorMessage("Token Error", response));
        }
        mAccessToken = response.body().getAccessToken();
        // The token is renewed 60 seconds early: an expires_in of 3600 gives 3540 seconds. A value
        // of 60 or less, including a missing value read as 0, falls back to 3600 seconds.
        long seconds = response.body().getExpiresIn() > 60 ? response.body().getExpiresIn() - 60 : 3600;
        mAccessTokenExpiry = System.currentTimeMillis() + seconds * 1000;
    }

    @Override
    public void sendMessages(AIMessages messages, ResponseListener listener, String model) {
        final AIMessages input = new AIMessages(messages);
        // Temperature is read once, before the stream starts, and captured by whichever factory
        // runs.
        final float temperature = getProvider().getTemperature();
        if (usesResponsesApi()) {
            final String requestModel = getModel(model);
            streamInThread(new StreamCallFactory() {
                @Override
                public Call<ResponseBody> create() {
                    // On the Responses path the system text goes into the instructions field and
                    // the input carries the other messages. No token refresh runs here, so
                    // getAuthHeaders sends the API key unless a token is cached.
                    OpenAIResponsesRequest request = new OpenAIResponsesRequest(getProvider(), requestModel,
                            input.withoutSystem(), temperature, true);
                    String instructions = input.getSystemText();
                    if (StringUtils.hasText(instructions)) {
                        request.setInstructions(instructions);
                    }
                    // Asks the service not to keep the response on its side.
                    request.setStore(false);
                    return getOpenAIService().getResponseStream(getAuthHeaders(), request);
                }
            }, RESPONSES_STREAM, listener);
        } else {
            final String requestModel = getModel(model);
            streamInThread(new StreamCallFactory() {
                @Override
                public Call<ResponseBody> create() throws IOException, StreamError {
                    // The refresh runs inside the factory, so a token failure is thrown from
                    // create as a StreamError.
                    refreshAccessToken();
                    // createChatRequest takes no model parameter, so the chosen model reaches it
                    // through the thread-local. The finally block clears it so a later build on
                    // this thread falls back to the provider's model.
                    mRequestModel.set(requestModel);
                    try {
                        return getChatCompletionStream(createChatRequest(input, temperature, true));
                    } finally {
                        mRequestModel.remove();
                    }
                }
            }, CHAT_STREAM, listener);
        }
    }

    /**
     * Responses API events: text deltas until response.completed; error and response.failed end
     * the reply with the service's message.
     */
    static final StreamHandler RESPONSES_STREAM = new StreamHandler() {
        @Override
        public boolean onEvent(String event, String data, ResponseListener listener) throws StreamError {
            // A literal "[DONE]" data line ends the reply before any JSON is parsed.
            if ("[DONE]".equals(data)) {
                return true;
            }
            JsonObject object = JsonParser.parseString(data).getAsJsonObject();
            // The payload's own "type" field takes priority; the SSE event name is used only when
            // the payload has none.
            String type = object.has("type") ? object.get("type").getAsString() : event;
            if ("response.output_text.delta".equals(type)) {
                String delta = GSON.fromJson(object, OpenAIResponsesTextDelta.class).getDelta();
                if (StringUtils.isNotEmpty(delta)) {
                    listener.onResponseSuccess(delta);
                }
            } else if ("response.completed".equals(type)) {
                return true;
            } else if ("error".equals(type)) {
                throw new StreamError(getErrorText(data));
            } else if ("response.failed".equals(type) || "response.incomplete".equals(type)) {
                JsonObject response = object.getAsJsonObject("response");
                String message = type;
                // The message is, in order of preference: the response's error object rendered by
                // getErrorText, then "Incomplete: " plus the reason, then just the event type.
                if (response != null && response.has("error") && response.get("error").isJsonObject()) {
                    message = getErrorText(response.toString());
                } else if (response != null && response.has("incomplete_details") && response.get("incomplete_details").isJsonObject()) {
                    message = "Incomplete: " + response.getAsJsonObject("incomplete_details").get("reason").getAsString();
                }
                throw new StreamError(message);
            }
            // Every other event type falls through and is ignored.
            return false;
        }
    };

    /**
     * Chat Completions chunks: the delta text of the first choice, until "[DONE]".
     */
    static final StreamHandler CHAT_STREAM = new StreamHandler() {
        @Override
        public boolean onEvent(String event, String data, ResponseListener listener) throws StreamError {
            if ("[DONE]".equals(data)) {
                return true;
            }
            JsonObject object = JsonParser.parseString(data).getAsJsonObject();
            // A chunk carrying an "error" key ends the stream with the service's message instead
            // of being read as a delta.
            if (object.has("error")) {
                throw new StreamError(getErrorText(data));
            }
            // Chunks whose first choice has no delta content give null or empty text and are
            // skipped.
            String delta = GSON.fromJson(object, OpenAIChatResponse.class).getDeltaText();
            if (StringUtils.isNotEmpty(delta)) {
                listener.onResponseSuccess(delta);
            }
            return false;
        }
    };
}
