package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

import org.renvaren.app.lib.common.ai.AIMessages;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;

/**
 * Request object for the OpenAI API /responses endpoint.
 */
public class OpenAIResponsesRequest
{
	/**
	 * Model and input are fixed at construction. The boxed fields below stay null until set, so
	 * "unset" and zero are different states.
	 */
	@SerializedName("model")
	private final String mModel;
	
	@SerializedName("input")
	private final AIMessages mInput;
	
	@SerializedName("instructions")
	private String mInstructions;
	
	@SerializedName("previous_response_id")
	private String mPreviousResponseId;
	
	@SerializedName("max_output_tokens")
	private Integer mMaxOutputTokens;
	
	@SerializedName("store")
	private Boolean mStore;
	
	@SerializedName("temperature")
	private Float mTemperature;
	
	/**
	 * This is primitive, so stream always holds true or false, unlike the boxed options.
	 */
	@SerializedName("stream")
	private final boolean mStream;
	
	/**
	 * Constructor with required arguments.
	 *
	 * @param provider    the provider
	 * @param model       the model
	 * @param aiMessages  the AI messages
	 * @param temperature the temperature
	 * @param stream      the stream
	 */
	public OpenAIResponsesRequest(AIProvider provider, String model, AIMessages aiMessages, float temperature,
			boolean stream)
	{
		mModel = model;
		mInput = aiMessages;
		mStream = stream;
		
		// Temperature is only sent when the provider supports it
		if (provider.isTemperatureSupported())
		{
			mTemperature = temperature;
		}
		
		// Only the OPENAI service gets a preset output limit. For other providers it stays null
		// unless setMaxOutputTokens is called.
		if (provider.getProviderService() == AIProviderService.OPENAI)
		{
			mMaxOutputTokens = provider.getMaxTokens();
		}
	}
	
	/**
	 * Sets an instruction message for the assistant.
	 *
	 * @param instructions the instructions
	 */
	public void setInstructions(String instructions)
	{
		mInstructions = instructions;
	}
	
	/**
	 * Sets the maximum number of tokens to generate in the completion response.
	 *
	 * @param maxOutputTokens the maximum output tokens
	 */
	public void setMaxOutputTokens(int maxOutputTokens)
	{
		// This overrides any limit the constructor preset, whatever the provider.
		mMaxOutputTokens = maxOutputTokens;
	}
	
	/**
	 * Sets the previous response ID.
	 *
	 * @param previousResponseId the previous response id
	 */
	public void setPreviousResponseId(String previousResponseId)
	{
		mPreviousResponseId = previousResponseId;
	}
	
	/**
	 * Sets whether to store the generated model response.
	 *
	 * @param store the store
	 */
	public void setStore(boolean store)
	{
		mStore = store;
	}
	
}
