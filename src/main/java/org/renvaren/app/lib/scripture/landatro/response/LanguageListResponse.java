/*
 * Gson target for one page of a paged language list. getNextPageToken gives the token for the
 * following page, and both fields stay null when missing from the JSON.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One page of languages under "data", with the token of the next page.
 */
public class LanguageListResponse
{
	@SerializedName("data")
	private List<LanguageItem> mData;
	
	@SerializedName("next_page_token")
	private String mNextPageToken;
	
	/**
	 * Gets the languages of this page. May be null.
	 *
	 * @return the data
	 */
	public List<LanguageItem> getData()
	{
		return mData;
	}
	
	/**
	 * Gets the token of the next page; empty or null on the last page.
	 *
	 * @return the next page token
	 */
	public String getNextPageToken()
	{
		return mNextPageToken;
	}
	
}
