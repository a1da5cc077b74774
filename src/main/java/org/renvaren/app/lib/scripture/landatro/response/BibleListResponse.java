/*
 * Gson target for a bible-list reply; a reply without a "data" array leaves getData returning
 * null.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A list of bibles under "data".
 */
public class BibleListResponse
{
	@SerializedName("data")
	private List<BibleItem> mData;
	
	/**
	 * Gets the bibles. May be null.
	 *
	 * @return the data
	 */
	public List<BibleItem> getData()
	{
		return mData;
	}
	
}
