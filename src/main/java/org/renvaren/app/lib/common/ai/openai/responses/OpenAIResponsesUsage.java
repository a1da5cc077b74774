package org.renvaren.app.lib.common.ai.openai.responses;

import com.google.gson.annotations.SerializedName;

/**
 * Counts are primitive ints, so a missing count reads 0. The total is stored as given, not
 * computed from the other two.
 */
public class OpenAIResponsesUsage
{
	@SerializedName("input_tokens")
	private int mInputTokens;

	@SerializedName("output_tokens")
	private int mOutputTokens;

	@SerializedName("total_tokens")
	private int mTotalTokens;

	public OpenAIResponsesUsage()
	{
	}

	/**
	 * Gets the number of tokens in the prompt message(s).
	 *
	 * @return the input tokens
	 */
	public int getInputTokens()
	{
		return mInputTokens;
	}

	/**
	 * Gets the number of tokens in the AI-generated text.
	 *
	 * @return the output tokens
	 */
	public int getOutputTokens()
	{
		return mOutputTokens;
	}

	/**
	 * Gets the total number of tokens.
	 *
	 * @return the total tokens
	 */
	public int getTotalTokens()
	{
		return mTotalTokens;
	}

}
