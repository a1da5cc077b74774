/*
 * Gson fills these fields from the token endpoint's JSON reply, and
 * OpenAIManager.refreshAccessToken reads the access token for its bearer header and the lifetime
 * to decide when to ask again.
 */
package org.renvaren.app.lib.common.ai.gloo;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of the OAuth2 client-credentials token request.
 */
public class AuthTokenResponse {
    @SerializedName("access_token")
    private String mAccessToken;
    @SerializedName("token_type")
    private String mTokenType;
    @SerializedName("expires_in")
    private long mExpiresIn;
    @SerializedName("scope")
    private String mScope;

    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Seconds the token is valid for; 0 when the reply does not say.
     */
    public long getExpiresIn() {
        return mExpiresIn;
    }
}
