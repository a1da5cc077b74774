/*
 * Declares the Retrofit calls for Gloo. They are a form-encoded OAuth2 token request, plain and
 * streaming chat completions posted as JSON to a path and headers chosen by the caller, and the
 * models listing.
 */
package org.renvaren.app.lib.common.ai.gloo;

import java.util.Map;

import okhttp3.ResponseBody;

import org.renvaren.app.lib.common.ai.openai.chat.OpenAIChatResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

/**
 * Retrofit service interface for communication with Gloo API.
 *
 */
public interface GlooService {
    @FormUrlEncoded
    @POST("oauth2/token")
    Call<AuthTokenResponse> getAuthToken(@Header("Authorization") String authHeader, @Field("grant_type") String grantType, @Field("scope") String scope);

    @Headers("Content-Type: application/json")
    @POST
    Call<OpenAIChatResponse> getChatCompletion(@Url String url, @HeaderMap Map<String, String> headers, @Body GlooChatRequest glooChatRequest);

    @Headers("Content-Type: application/json")
    @POST
    @Streaming
    Call<ResponseBody> getChatCompletionStream(@Url String url, @HeaderMap Map<String, String> headers, @Body GlooChatRequest glooChatRequest);

    /**
     * Unlike the completion calls, this request takes no headers or parameters.
     */
    @GET("platform/v2/models")
    Call<GlooModelsResponse> getModels();
}
