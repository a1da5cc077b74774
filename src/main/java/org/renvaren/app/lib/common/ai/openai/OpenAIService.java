/*
 * Retrofit endpoints of an OpenAI-compatible API, relative to the caller's Retrofit base URL. Each
 * call takes caller-built headers, which carry the bearer authorization from
 * OpenAIManager.getAuthHeaders.
 */
package org.renvaren.app.lib.common.ai.openai;

import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatRequest;
import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;
import org.renvaren.app.lib.common.ai.openai.responses.OpenAIResponsesRequest;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Retrofit service interface of the OpenAI API (Responses and Chat Completions).
 */
public interface OpenAIService {
    @Headers("Content-Type: application/json")
    @POST("responses")
    @Streaming
    Call<ResponseBody> getResponseStream(@HeaderMap Map<String, String> headers, @Body OpenAIResponsesRequest request);

    /**
     * Whole-reply variant: the converter parses the JSON into an OpenAIChatResponse.
     */
    @Headers("Content-Type: application/json")
    @POST("chat/completions")
    Call<OpenAIChatResponse> getChatCompletion(@HeaderMap Map<String, String> headers, @Body OpenAIChatRequest request);

    @Headers("Content-Type: application/json")
    @POST("chat/completions")
    @Streaming
    Call<ResponseBody> getChatCompletionStream(@HeaderMap Map<String, String> headers, @Body OpenAIChatRequest request);
}
