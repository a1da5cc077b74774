/*
 * Retrofit turns this interface into one call: a streamed POST of an AnthropicRequest, sent as
 * JSON, to the relative path "messages".
 */
package org.renvaren.app.lib.common.ai.anthropic;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Streaming;

/**
 * Retrofit service interface of Anthropic's Messages API.
 */
public interface AnthropicService {
    @Headers("Content-Type: application/json")
    @POST("messages")
    @Streaming
    Call<ResponseBody> getMessagesStream(@HeaderMap Map<String, String> headers, @Body AnthropicRequest request);
}
