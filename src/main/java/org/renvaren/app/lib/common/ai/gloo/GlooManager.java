/*
 * Adapts the OpenAI manager to Gloo by overriding its request-building and call hooks with
 * Gloo-specific versions. Each hook gets a new service from GlooApiClient for the current
 * provider, then builds a Retrofit call. The completion hooks cast the request to GlooChatRequest,
 * so they rely on the request having come from createChatRequest here. getModels is a separate
 * asynchronous call that reports back through a listener.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Call Gloo APIs.
 */
public class GlooManager extends OpenAIManager {
    public static final String GLOO_AI_COMPLETIONS_V2 = "ai/v2/chat/completions";
    public static final String GLOO_AI_GROUNDED_COMPLETIONS = "ai/v2/chat/completions/grounded";

    public GlooManager(AIProvider provider) {
        super(provider);
    }

    /**
     * Creates the service from the current provider on every call instead of keeping one.
     */
    private GlooService getGlooService() {
        return GlooApiClient.getGlooService(getProvider());
    }

    @Override
    protected AIChatRequest createChatRequest(AIMessages messages, float temperature, boolean stream) {
        return new GlooChatRequest(getProvider(), messages, temperature, stream);
    }

    @Override
    protected Call<AuthTokenResponse> getAuthToken(String authHeader) {
        // Requests an OAuth2 client-credentials token with the api/access scope. The caller
        // supplies the full Authorization header value.
        return getGlooService().getAuthToken(authHeader, "client_credentials", "api/access");
    }

    @Override
    protected Call<OpenAIChatResponse> getChatCompletion(AIChatRequest request) {
        // The cast throws ClassCastException if the request was not built by createChatRequest
        // above.
        return getGlooService().getChatCompletion(GLOO_AI_COMPLETIONS_V2, getAuthHeaders(), (GlooChatRequest)request);
    }

    @Override
    protected Call<ResponseBody> getChatCompletionStream(AIChatRequest request) {
        return getGlooService().getChatCompletionStream(GLOO_AI_COMPLETIONS_V2, getAuthHeaders(), (GlooChatRequest)request);
    }

    /**
     * Runs asynchronously via enqueue. Exactly one listener method fires per call: success with a
     * list that may be empty, error for a non-success status or an empty body, and failure for a
     * network or conversion exception.
     */
    public void getModels(final GlooModelsListener listener) {
        getGlooService().getModels().enqueue(new Callback<GlooModelsResponse>() {
            @Override
            public void onResponse(Call<GlooModelsResponse> call, Response<GlooModelsResponse> response) {
                if (response.isSuccessful() && response.body() != null) {
                    List<GlooModel> models = response.body().getData();
                    // A missing data array becomes an empty list, so listeners never receive null.
                    if(models == null) {
                        models = new ArrayList<GlooModel>();
                    }
                    listener.onModelsSuccess(models);
                } else {
                    listener.onModelsError(getResponseErrorMessage("Models Error", response));
                }
            }
            @Override
            public void onFailure(Call<GlooModelsResponse> call, Throwable t) {
                listener.onModelsFailure(getFailureMessage(t));
            }
        });
    }
}
