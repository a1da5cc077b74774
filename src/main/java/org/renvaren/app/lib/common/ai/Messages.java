/*
 * Extends AIMessages with a buffer for the assistant reply that is still arriving. Chunks are
 * appended to the buffer, and finalizePendingResponse moves it into the list as one assistant
 * message and trims the oldest messages.
 */
package org.renvaren.app.lib.common.ai;

/**
 * A chat history: the messages sent so far, plus the assistant reply that is still streaming in.
 */
public class Messages extends AIMessages {
    private final StringBuilder mPendingResponse = new StringBuilder();

    public void appendPendingResponse(String text) {
        mPendingResponse.append(text);
    }

    public void resetPendingResponse() {
        mPendingResponse.setLength(0);
    }

    /**
     * Adds the streamed reply as an assistant message and keeps at most maxMessages messages
     * besides the system messages, dropping the oldest.
     */
    public void finalizePendingResponse(int maxMessages) {
        if (mPendingResponse.length() > 0) {
            add("assistant", mPendingResponse.toString());
        }
        // The buffer is cleared even when it was empty, so the next reply starts fresh.
        mPendingResponse.setLength(0);
        int others = withoutSystem().size();
        // Only non-system messages are removed, oldest first, while their count is above the
        // limit. Example: a system message and 5 others plus a new reply, with maxMessages 4,
        // drops the two oldest others. A limit of 0 or less removes them all.
        for (int i = 0; i < size() && others > maxMessages; ) {
            if ("system".equals(get(i).getRole())) {
                i++;
            } else {
                remove(i);
                others--;
            }
        }
    }
}
