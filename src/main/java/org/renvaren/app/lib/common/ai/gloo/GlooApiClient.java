package org.renvaren.app.lib.common.ai.gloo;

import org.renvaren.app.lib.common.ai.AIApiClient;
import org.renvaren.app.lib.common.ai.AIProvider;

import retrofit2.Retrofit;

/**
 * Provides API client for communication with the Gloo AI.
 */


public class GlooApiClient extends AIApiClient{

    /**
     * Builds a fresh Retrofit service for the provider on each call, so a change to the provider's
     * settings takes effect on the next request.
     */
    public static GlooService getGlooService(AIProvider provider) {
        Retrofit retrofit = getAIServiceRetrofit(provider);

        return retrofit.create(GlooService.class);
    }
}
