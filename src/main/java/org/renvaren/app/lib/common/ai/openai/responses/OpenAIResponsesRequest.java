package org.renvaren.app.lib.common.ai.openai.responses;

import L.c_2;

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
	@c_2("model")
	private final String mModel;
	
	@c_2("input")
	private final AIMessages mInput;
	
	@c_2("instructions")
	private String mInstructions;
	
	@c_2("previous_response_id")
	private String mPreviousResponseId;
	
	@c_2("max_output_tokens")
	private Integer mMaxOutputTokens;
	
	@c_2("store")
	private Boolean mStore;
	
	@c_2("temperature")
	private Float mTemperature;
	
	/**
	 * This is primitive, so stream always holds true or false, unlike the boxed options.
	 */
	@c_2("stream")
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
