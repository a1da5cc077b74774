/*
 * Holds one provider's configuration: the service it talks to, its credentials, its model, an
 * optional base URL and a Catalog of named features. Every string field starts as "", and each
 * setter passes its input through nullToEmpty and trims it. Managers read it when building a
 * request: getBaseUrl for the Retrofit client, and getModel, getMaxTokens and getTemperature for
 * the body.
 */
package org.renvaren.app.lib.common.ai;

import app.model2.Catalog;
import app.util.StringUtils;

/**
 * One AI provider of the assistant, as the app definition gives it: the service, the keys, the
 * model, an optional base URL of its own, and the features (routing, tradition, assistant id,
 * max-tokens, temperature ...) read from its settings.
 */
public class AIProvider {
    private final AIProviderService mService;
    /**
     * Filled through getFeatures; the getters below read it by key on every call.
     */
    private final Catalog mFeatures = new Catalog();
    private boolean mEnabled = true;
    private String mApiKey = "";
    private String mClientId = "";
    private String mClientSecret = "";
    private String mModel = "";
    private String mCustomBaseUrl = "";

    public AIProvider(AIProviderService service) {
        mService = service;
    }

    public AIProviderService getProviderService() {
        return mService;
    }

    public Catalog getFeatures() {
        return mFeatures;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public void setApiKey(String apiKey) {
        mApiKey = StringUtils.nullToEmpty(apiKey).trim();
    }

    public String getClientId() {
        return mClientId;
    }

    public void setClientId(String clientId) {
        mClientId = StringUtils.nullToEmpty(clientId).trim();
    }

    public String getClientSecret() {
        return mClientSecret;
    }

    public void setClientSecret(String clientSecret) {
        mClientSecret = StringUtils.nullToEmpty(clientSecret).trim();
    }

    public String getModel() {
        return mModel;
    }

    public void setModel(String model) {
        mModel = StringUtils.nullToEmpty(model).trim();
    }

    public void setCustomBaseUrl(String customBaseUrl) {
        mCustomBaseUrl = StringUtils.nullToEmpty(customBaseUrl).trim();
    }

    /**
     * The custom base URL when one is set, else the service's default. Retrofit needs the trailing
     * slash, so one is added when missing.
     */
    public String getBaseUrl() {
        // Example: a custom URL without the slash gets one appended. With no custom URL the
        // service default is used, which already ends in "/".
        String url = StringUtils.hasText(mCustomBaseUrl) ? mCustomBaseUrl : mService.getDefaultBaseUrl();
        return url.endsWith("/") ? url : url + "/";
    }

    public String getAssistantId() {
        return StringUtils.nullToEmpty(mFeatures.getString("assistant-id"));
    }

    public boolean hasAssistantId() {
        return StringUtils.hasText(getAssistantId());
    }

    /**
     * The "max-tokens" feature, or null when it is not set, so no limit is sent.
     */
    public Integer getMaxTokens() {
        int maxTokens = mFeatures.getInt("max-tokens", 0);
        // Zero or a negative value also counts as not set. Example: a "max-tokens" of 2000 gives
        // 2000; none gives null.
        return maxTokens > 0 ? maxTokens : null;
    }

    /**
     * The "temperature" feature; 1 (the services' own default) when not set.
     */
    public float getTemperature() {
        String value = mFeatures.getString("temperature");
        if (StringUtils.hasText(value)) {
            try {
                // Example: "0.7" gives 0.7f; text that does not parse, such as "warm", falls
                // through to 1.
                return Float.parseFloat(value.trim());
            } catch (NumberFormatException e) {
                // falls back to the default below
            }
        }
        return 1.0f;
    }

    /**
     * OpenAI's reasoning models (o1, o3, o4-mini, gpt-5 ...) reject a temperature.
     */
    public boolean isTemperatureSupported() {
        String model = mModel.toLowerCase();
        // The model is lower-cased first. Example: "o3-mini" and "O1" match o followed by a digit
        // and give false, and "gpt-5-mini" gives false, while "gpt-4o" and "omni" give true.
        return !(model.matches("o\\d.*") || model.startsWith("gpt-5"));
    }
}
