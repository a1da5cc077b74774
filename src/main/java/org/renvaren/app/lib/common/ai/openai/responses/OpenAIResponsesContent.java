package org.renvaren.app.lib.common.ai.openai.responses;

import L.c_2;

/**
 * One item of an output's content list. OpenAIResponsesOutput.getText only reads items whose type
 * is "output_text".
 */
public class OpenAIResponsesContent
{
	@c_2("text")
	private String mText;
	
	@c_2("type")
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
