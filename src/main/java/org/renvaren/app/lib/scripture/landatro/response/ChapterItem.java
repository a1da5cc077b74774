/*
 * Gson target for one chapter entry, holding the chapter id and the passage id; each stays null
 * when missing from the JSON.
 */
package org.renvaren.app.lib.scripture.landatro.response;

import com.google.gson.annotations.SerializedName;

/**
 * One chapter (or the introduction) in a book of the book list.
 */
public class ChapterItem
{
	@SerializedName("id")
	private String mId;
	
	@SerializedName("passage_id")
	private String mPassageId;
	
	/**
	 * Gets the chapter's identifier, for example "3".
	 *
	 * @return the id
	 */
	public String getId()
	{
		return mId;
	}
	
	/**
	 * Gets the passage identifier, for example "JHN.3".
	 *
	 * @return the passage id
	 */
	public String getPassageId()
	{
		return mPassageId;
	}
	
}
