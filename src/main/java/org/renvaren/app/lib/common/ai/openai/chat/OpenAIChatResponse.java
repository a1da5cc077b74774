/*
 * Gson target for Chat Completions JSON, used for whole replies and stream chunks alike;
 * OpenAIManager.CHAT_STREAM reads only getDeltaText.
 */
package org.renvaren.app.lib.common.ai.openai.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Reply of a chat completions endpoint, and one chunk of a streamed reply (where each choice
 * carries a delta instead of a message).
 */
public class OpenAIChatResponse {
    public static class ChatMessage {
        @SerializedName("role")
        private String mRole;
        @SerializedName("content")
        private String mContent;

        public String getContent() {
            return mContent;
        }
    }

    /**
     * A whole reply fills message and a stream chunk fills delta; the other one stays null.
     */
    public static class Choice {
        @SerializedName("index")
        private int mIndex;
        @SerializedName("message")
        private ChatMessage mMessage;
        @SerializedName("delta")
        private ChatMessage mDelta;
        @SerializedName("finish_reason")
        private String mFinishReason;

        public ChatMessage getDelta() {
            return mDelta;
        }
    }

    @SerializedName("id")
    private String mId;
    @SerializedName("object")
    private String mObject;
    @SerializedName("created")
    private long mCreated;
    @SerializedName("model")
    private String mModel;
    @SerializedName("choices")
    private List<Choice> mChoices;

    /**
     * The delta text of the first choice of a streamed chunk, or null.
     */
    public String getDeltaText() {
        // Only the first choice is read. A chunk with no choices, a whole reply whose choice has a
        // message but no delta, or a delta without content all give null.
        if (mChoices == null || mChoices.isEmpty() || mChoices.get(0).getDelta() == null) {
            return null;
        }
        return mChoices.get(0).getDelta().getContent();
    }
}
