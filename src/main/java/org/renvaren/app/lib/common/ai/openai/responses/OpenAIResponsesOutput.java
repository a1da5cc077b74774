package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One entry in a response's output list. The response only reads text from entries whose type is
 * "message".
 */
public class OpenAIResponsesOutput
{
	@SerializedName("content")
	private List<OpenAIResponsesContent> mContent;
	
	@SerializedName("id")
	private String mId;
	
	@SerializedName("role")
	private String mRole;
	
	@SerializedName("status")
	private String mStatus;
	
	@SerializedName("type")
	private String mType;
	
	public OpenAIResponsesOutput()
	{
	}
	
	/**
	 * Gets content.
	 *
	 * @return the content
	 */
	public List<OpenAIResponsesContent> getContent()
	{
		return mContent;
	}
	
	/**
	 * Gets id.
	 *
	 * @return the id
	 */
	public String getId()
	{
		return mId;
	}
	
	/**
	 * Gets role.
	 *
	 * @return the role
	 */
	public String getRole()
	{
		return mRole;
	}
	
	/**
	 * Gets status.
	 *
	 * @return the status
	 */
	public String getStatus()
	{
		return mStatus;
	}
	
	/**
	 * Gets the text of the first "output_text" content item in this output.
	 *
	 * @return the message
	 */
	public String getText()
	{
		// A missing content list gives null, not an empty string.
		if (mContent == null)
		{
			return null;
		}
		
		// Items are scanned in list order. Items of other types or with null text are skipped, and
		// the first match wins.
		for (OpenAIResponsesContent content : mContent)
		{
			if ("output_text".equals(content.getType()) && content.getText() != null)
			{
				return content.getText();
			}
		}
		
		return null;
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
