/*
 * Gson fills the single field from the token endpoint's JSON reply; any other fields in that reply
 * are ignored.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

/**
 * The answer to a client-credentials token request.
 */
public class AuthTokenResponse
{
	@SerializedName("access_token")
	private String mAccessToken;
	
	/**
	 * Gets the access token to send as a bearer token.
	 *
	 * @return the access token
	 */
	public String getAccessToken()
	{
		return mAccessToken;
	}
	
}
