package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

/**
 * One fragment of streamed text. There are no setters, so values only come from whatever fills the
 * fields.
 */
public class OpenAIResponsesTextDelta
{
	@SerializedName("type")
	private String mType;
	
	@SerializedName("item_id")
	private String mItemId;
	
	/**
	 * These primitive ints read 0 when never assigned, which looks the same as a real index of 0.
	 */
	@SerializedName("output_index")
	private int mOutputIndex;
	
	@SerializedName("content_index")
	private int mContentIndex;
	
	@SerializedName("delta")
	private String mDelta;
	
	/**
	 * Instantiates a new text delta.
	 */
	public OpenAIResponsesTextDelta()
	{
	}
	
	/**
	 * Gets content index.
	 *
	 * @return the content index
	 */
	public int getContentIndex()
	{
		return mContentIndex;
	}
	
	/**
	 * Gets text delta.
	 *
	 * @return the text delta
	 */
	public String getDelta()
	{
		return mDelta;
	}
	
	/**
	 * Gets item id.
	 *
	 * @return the item id
	 */
	public String getItemId()
	{
		return mItemId;
	}
	
	/**
	 * Gets output index.
	 *
	 * @return the output index
	 */
	public int getOutputIndex()
	{
		return mOutputIndex;
	}
	
	/**
	 * Gets type.
	 *
	 * @return the type
	 */
	public String getType()
	{
		return mType;
	}
	
}
