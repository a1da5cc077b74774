package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Response object from the OpenAI API /responses endpoint.
 */
public class OpenAIResponsesResponse
{
	/**
	 * There is only a no-argument constructor and getters. Any object or list member reads null
	 * until it is assigned.
	 */
	@SerializedName("id")
	private String mId;
	
	@SerializedName("object")
	private String mObjectType;
	
	@SerializedName("created_at")
	private long mCreatedAt;
	
	@SerializedName("status")
	private String mStatus;
	
	@SerializedName("output")
	private List<OpenAIResponsesOutput> mOutput;
	
	@SerializedName("model")
	private String mModel;
	
	@SerializedName("usage")
	private OpenAIResponsesUsage mUsage;
	
	/**
	 * Instantiates a new response.
	 */
	public OpenAIResponsesResponse()
	{
	}
	
	/**
	 * Gets the value of the "created_at" member.
	 *
	 * @return the value.
	 */
	public long getCreatedAt()
	{
		return mCreatedAt;
	}
	
	/**
	 * Gets the generated text message from the first message in this response.
	 *
	 * @return the message
	 */
	public String getGeneratedText()
	{
		if (mOutput == null)
		{
			return null;
		}
		
		// Outputs of other types are skipped. A "message" output with no text does not end the
		// search, so the next message is tried. For example, [message without text, message "Hi"]
		// returns "Hi".
		for (OpenAIResponsesOutput output : mOutput)
		{
			if ("message".equals(output.getType()))
			{
				String text = output.getText();
				if (text != null)
				{
					return text;
				}
			}
		}
		
		// Returns null when no message carries text, including when the output list is empty.
		return null;
	}
	
	/**
	 * Gets the value of the "id" member.
	 *
	 * @return the id
	 */
	public String getId()
	{
		return mId;
	}
	
	/**
	 * Gets the value of the "model" member.
	 *
	 * @return the model
	 */
	public String getModel()
	{
		return mModel;
	}
	
	/**
	 * Gets the value of the "object" member.
	 *
	 * @return the object type
	 */
	public String getObjectType()
	{
		return mObjectType;
	}
	
	/**
	 * Gets the value of the "output" member.
	 *
	 * @return the messages
	 */
	public List<OpenAIResponsesOutput> getOutput()
	{
		return mOutput;
	}
	
	/**
	 * Gets the status.
	 *
	 * @return the status
	 */
	public String getStatus()
	{
		return mStatus;
	}
	
	/**
	 * Gets usage.
	 *
	 * @return the usage
	 */
	public OpenAIResponsesUsage getUsage()
	{
		return mUsage;
	}
	
}
