/*
 * Builds a fresh Retrofit instance for one provider each time it is asked. It pairs an
 * OkHttpClient with fixed timeouts and a Gson converter on the provider's base URL, so no client
 * is cached or shared between requests.
 */
package org.renvaren.app.lib.common.ai;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit client for an AI provider.
 */
public class AIApiClient {
    /**
     * Retrofit with Gson on the provider's base URL: its custom base URL when set, else the
     * service's default. Replies stream for a while, so the read timeout is generous.
     */
    public static Retrofit getAIServiceRetrofit(AIProvider provider) {
        // OkHttp's read timeout limits the wait for each read, not the whole reply, so a stream
        // that keeps sending chunks can run past 120 seconds. A new client is built on every call.
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .build();
        // Retrofit throws IllegalArgumentException on a base URL it cannot parse. When this runs
        // inside a StreamCallFactory, that exception reaches the listener as a failure.
        return new Retrofit.Builder()
                .baseUrl(provider.getBaseUrl())
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
