/*
 * Builds the JSON body for a Gloo chat completion call, with Gson writing each field under its
 * serialized name. The constructor reads the provider's feature catalog to pick a routing mode, a
 * model family and a tradition. A missing or unrecognised setting falls back to a default. The
 * model and token limit are copied from the provider.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

import app.model2.Catalog;

import org.renvaren.app.lib.common.ai.AIChatRequest;
import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;

/**
 * Chat request for Gloo's chat completion API.
 */
public class GlooChatRequest extends AIChatRequest {
    @SerializedName("auto_routing")
    private final boolean mAutoRouting;
    @SerializedName("model_family")
    private final String mModelFamily;
    @SerializedName("model")
    private final String mModel;
    @SerializedName("tradition")
    private final String mTradition;
    @SerializedName("temperature")
    private Float mTemperature;
    @SerializedName("max_tokens")
    private Integer mMaxTokens;
    @SerializedName("rag_publisher")
    private final String mRagPublisher;
    @SerializedName("sources_limit")
    private Integer mSourcesLimit;

    public GlooChatRequest(AIProvider provider, AIMessages messages, float temperature, boolean stream) {
        super(messages, stream);
        Catalog catalog = provider.getFeatures();
        // fromString returns null for an absent or unrecognised routing mode, which then falls
        // back to auto routing.
        GlooRoutingMethod routingMethod = GlooRoutingMethod.fromString(catalog.getString("gloo-routing-mode"));
        if (routingMethod == null) {
            routingMethod = GlooRoutingMethod.AUTO_ROUTING;
        }
        // Each branch sets exactly one routing signal (auto_routing true, a model family, or an
        // explicit model) and leaves the other two false or null.
        switch (routingMethod) {
            case MODEL_FAMILY:
                mAutoRouting = false;
                // An unknown family string falls back to the OpenAI family, so model_family always
                // has a value in this branch.
                GlooModelFamily modelFamily = GlooModelFamily.fromString(catalog.getString("gloo-model-family"));
                if (modelFamily == null) {
                    modelFamily = GlooModelFamily.OPENAI;
                }
                mModelFamily = modelFamily.getText();
                mModel = null;
                break;
            case MODEL_CHOICE:
                mAutoRouting = false;
                mModelFamily = null;
                mModel =  provider.getModel();
                break;
            default:
                mAutoRouting = true;
                mModelFamily = null;
                mModel = null;
                break;
        }
        // Tradition is set on every request, and a missing or unknown setting defaults to
        // evangelical.
        GlooTradition tradition = GlooTradition.fromString(catalog.getString("gloo-tradition"));
        if(tradition == null) {
            tradition = GlooTradition.EVANGELICAL;
        }
        mTradition = tradition.getText();
        mTemperature = temperature;

        mMaxTokens = provider.getMaxTokens();

        // Every request built here leaves the RAG publisher and the sources limit null.
        mRagPublisher = null;
        mSourcesLimit = null;
    }
}
