package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

/**
 * One item of an output's content list. OpenAIResponsesOutput.getText only reads items whose type
 * is "output_text".
 */
public class OpenAIResponsesContent
{
	@SerializedName("text")
	private String mText;
	
	@SerializedName("type")
	private String mType;
	
	public OpenAIResponsesContent()
	{
	}
	
	/**
	 * Gets text.
	 *
	 * @return the text
	 */
	public String getText()
	{
		return mText;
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
