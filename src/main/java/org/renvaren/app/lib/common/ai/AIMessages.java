/*
 * A list of role and content pairs. Because it extends ArrayList, Gson serializes it directly as a
 * JSON array of {"role","content"} objects. getSystemText and withoutSystem split the list for
 * services that take the system text separately from the conversation.
 */
package org.renvaren.app.lib.common.ai;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Messages of a conversation as the services take them: a list of {role, content}.
 */
public class AIMessages extends ArrayList<AIMessages.Message> {
    public static class Message {
        @SerializedName("role")
        private final String mRole;
        @SerializedName("content")
        private final String mContent;

        public Message(String role, String content) {
            mRole = role;
            mContent = content;
        }

        public String getRole() {
            return mRole;
        }

        public String getContent() {
            return mContent;
        }
    }

    public AIMessages() {
    }

    public AIMessages(Collection<Message> messages) {
        super(messages);
    }

    public void add(String role, String content) {
        add(new Message(role, content));
    }

    /**
     * The content of the system messages joined by blank lines, "" when there are none.
     */
    public String getSystemText() {
        StringBuilder text = new StringBuilder();
        for (Message message : this) {
            // Roles are compared exactly, so only lower-case "system" counts. Example: system
            // messages "A" and "B" give "A" and "B" joined by a blank line.
            if ("system".equals(message.getRole())) {
                if (text.length() > 0) {
                    text.append("\n\n");
                }
                text.append(message.getContent());
            }
        }
        return text.toString();
    }

    /**
     * The messages other than system messages.
     */
    public AIMessages withoutSystem() {
        AIMessages messages = new AIMessages();
        for (Message message : this) {
            if (!"system".equals(message.getRole())) {
                // The new list holds the same Message objects; only the list itself is new.
                messages.add(message);
            }
        }
        return messages;
    }
}
