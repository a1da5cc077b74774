/*
 * Gson target for a passage reply; content stays null when the JSON has no "content" field.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

/**
 * One passage, its content in the requested format.
 */
public class PassageResponse
{
	@SerializedName("content")
	private String mContent;
	
	/**
	 * Gets the passage content.
	 *
	 * @return the content
	 */
	public String getContent()
	{
		return mContent;
	}
	
}
