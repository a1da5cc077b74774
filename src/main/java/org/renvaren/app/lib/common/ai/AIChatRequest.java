/*
 * Holds the message list and the stream flag that Gson writes as the "messages" and "stream"
 * members of a request body; the constructor sets both once.
 */
package org.renvaren.app.lib.common.ai;

import com.google.gson.annotations.SerializedName;

/**
 * The part of a chat completion request that every service shares: the messages and whether the
 * reply streams.
 */
public class AIChatRequest {
    @SerializedName("messages")
    private final AIMessages mMessages;
    @SerializedName("stream")
    private final boolean mStream;

    public AIChatRequest(AIMessages messages, boolean stream) {
        mMessages = messages;
        mStream = stream;
    }
}
