/*
 * Keeps per-key chat histories and the text of the reply being shown, and declares the request
 * operations that concrete managers implement. The history methods fit a sequence:
 * addUserMessageToHistory returns the history to send, and appendAssistantResponse gathers
 * streamed chunks into its pending reply. finalizeAssistantResponse or
 * resetPendingAssistantResponse then ends that reply. All history and viewer methods synchronize
 * on the manager, since AIManager delivers chunks on request threads.
 */
package org.renvaren.app.lib.common.ai;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.util.StringUtils;

/**
 * What the screens ask of an AI manager: the chat histories, kept by key, the sending of messages
 * with the reply streamed to a listener, and the script that shows the reply in the viewer.
 */
public abstract class BaseAIManager {
    /**
     * One history per key, created on first use and kept until clearChatHistory or setChatHistory
     * replaces it.
     */
    private final Map<String, Messages> mChatHistories = new HashMap<>();
    // The reply shown in the viewer so far; it starts anew with each request.
    private final StringBuilder mViewerText = new StringBuilder();

    /**
     * Sends the messages and streams the reply to the listener, ending with "[DONE]". An empty
     * model means the provider's own model.
     */
    public abstract void sendMessages(AIMessages messages, ResponseListener listener, String model);

    /**
     * Stops the requests still running; their listeners hear nothing more.
     */
    public abstract void stopThreads();

    /**
     * True on the thread of a request that a newer one replaced: what its listener reports is not
     * written into the page.
     */
    public abstract boolean isReplaced(Thread thread);

    /**
     * Adds the user message to the history of the key and returns the history. The system message,
     * when given, heads the history.
     */
    public synchronized Messages addUserMessageToHistory(String key, String message, String systemMessage) {
        Messages history = mChatHistories.get(key);
        if (history == null) {
            history = new Messages();
            mChatHistories.put(key, history);
        }
        // The history changes only when a non-empty system message differs from its current joined
        // system text; an equal or empty one leaves its system messages as they are.
        if (StringUtils.hasText(systemMessage) && !history.getSystemText().equals(systemMessage)) {
            // Walks backwards so that removing an entry does not shift the ones still to be
            // checked.
            for (int i = history.size() - 1; i >= 0; i--) {
                if ("system".equals(history.get(i).getRole())) {
                    history.remove(i);
                }
            }
            // Always inserted at index 0, so the system message leads whatever the history held
            // before.
            history.add(0, new AIMessages.Message("system", systemMessage));
        }
        history.add("user", message);
        // The live history is returned, not a copy, so later edits through this manager show in
        // it.
        return history;
    }

    public synchronized void appendAssistantResponse(String key, String text) {
        Messages history = mChatHistories.get(key);
        if (history != null) {
            // Does nothing for an unknown key, for example after clearChatHistory, so late chunks
            // of a cleared chat are dropped.
            history.appendPendingResponse(text);
        }
    }

    /**
     * Ends the streamed reply: it joins the history, which keeps at most maxMessages messages
     * besides the system message.
     */
    public synchronized void finalizeAssistantResponse(String key, int maxMessages) {
        Messages history = mChatHistories.get(key);
        if (history != null) {
            history.finalizePendingResponse(maxMessages);
        }
    }

    public synchronized void resetPendingAssistantResponse(String key) {
        Messages history = mChatHistories.get(key);
        if (history != null) {
            history.resetPendingResponse();
        }
    }

    public synchronized void clearChatHistory(String key) {
        mChatHistories.remove(key);
    }

    public synchronized void setChatHistory(String key, Messages messages) {
        // The given object becomes the history itself; later changes through either reference
        // affect both.
        mChatHistories.put(key, messages);
    }

    protected synchronized void resetViewerText() {
        mViewerText.setLength(0);
    }

    /**
     * The script that shows a reply chunk in the assistant page: the reply so far, formatted, goes
     * into the response; "[DONE]" shows the footer and buttons.
     */
    public synchronized String getJavaScriptToRunInViewer(String msg) {
        if (msg == null) {
            return "";
        }
        if ("[DONE]".equals(msg)) {
            // The accumulator is cleared on "[DONE]", so the next reply starts empty even without
            // resetViewerText.
            mViewerText.setLength(0);
            return "showFooter();";
        }
        mViewerText.append(msg);
        // The whole reply so far is formatted and sent each time, so the page replaces its content
        // rather than appending. Example: chunks "**Hel" then "lo**" first show "**Hel" literally,
        // then a bold "Hello".
        return "setResponseHtml('" + escapeJs(formatMarkdownAsHtml(mViewerText.toString())) + "');";
    }

    private static String escapeJs(String s) {
        // Backslashes are doubled first so the escapes added next are not doubled again; the
        // result fits inside the single-quoted literal above. Example: it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'").replace("\r", "").replace("\n", "\\n");
    }

    private static String escapeHtml(String s) {
        // & is replaced first so the entities produced for < and > are not escaped a second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static final Pattern HEADING = Pattern.compile("^(#{1,6})\\s+(.*)$");
    private static final Pattern BULLET = Pattern.compile("^\\s*[-*+]\\s+(.*)$");
    private static final Pattern NUMBERED = Pattern.compile("^\\s*\\d+[.)]\\s+(.*)$");

    /**
     * Markdown as the services write it, as HTML: headings, paragraphs, bullet and numbered
     * lists, rules, bold, italics and code. Null or empty text gives "".
     */
    public static String formatMarkdownAsHtml(String s) {
        if (StringUtils.isEmpty(s)) {
            return "";
        }
        StringBuilder html = new StringBuilder();
        StringBuilder paragraph = new StringBuilder();
        String list = null;
        // The -1 keeps trailing empty strings, and carriage returns are dropped so CRLF line ends
        // give the same lines.
        for (String line : s.replace("\r", "").split("\n", -1)) {
            String trimmed = line.trim();
            // Headings are matched on the trimmed line and list items on the raw line, whose
            // patterns allow their own leading spaces.
            Matcher heading = HEADING.matcher(trimmed);
            Matcher bullet = BULLET.matcher(line);
            Matcher numbered = NUMBERED.matcher(line);
            String listTag = bullet.matches() ? "ul" : numbered.matches() ? "ol" : null;
            // Any block line (blank, heading, list item or rule) ends the open paragraph. A plain
            // text line does not, so consecutive text lines join one paragraph.
            if (trimmed.isEmpty() || heading.matches() || listTag != null || trimmed.matches("(-{3,}|\\*{3,}|_{3,})")) {
                if (paragraph.length() > 0) {
                    html.append("<p>").append(paragraph).append("</p>");
                    paragraph.setLength(0);
                }
                // A list stays open only while items of the same kind follow. A heading, rule or
                // blank line, or an item of the other kind, closes it. Example: "- a" then "1. b"
                // gives a ul holding a, then an ol holding b.
                if (list != null && !list.equals(listTag)) {
                    html.append("</").append(list).append(">");
                    list = null;
                }
            }
            if (trimmed.isEmpty()) {
                continue;
            }
            if (heading.matches()) {
                // The number of # signs, 1 to 6, is the heading level: "### Notes" gives an h3
                // "Notes". A line such as "#tag" has no space after the # and stays text.
                int level = heading.group(1).length();
                html.append("<h").append(level).append(">").append(formatInline(heading.group(2)))
                        .append("</h").append(level).append(">");
            } else if (listTag != null) {
                if (list == null) {
                    html.append("<").append(listTag).append(">");
                    list = listTag;
                }
                String item = bullet.matches() ? bullet.group(1) : numbered.group(1);
                html.append("<li>").append(formatInline(item)).append("</li>");
            } else if (trimmed.matches("(-{3,}|\\*{3,}|_{3,})")) {
                // Three or more of the same -, * or _ and nothing else. "---" never matches
                // BULLET, because that needs whitespace after the marker.
                html.append("<hr class=\"assistant-response-hr\"/>");
            } else {
                if (paragraph.length() > 0) {
                    // Lines of one paragraph are kept apart with a line break. Example: "Hello"
                    // then "world" give one paragraph "Hello<br/>world".
                    paragraph.append("<br/>");
                }
                paragraph.append(formatInline(trimmed));
            }
        }
        // The last paragraph and list are closed after the loop, since no block line follows them.
        if (paragraph.length() > 0) {
            html.append("<p>").append(paragraph).append("</p>");
        }
        if (list != null) {
            html.append("</").append(list).append(">");
        }
        return html.toString();
    }

    private static String formatInline(String text) {
        // Escaping comes first so any HTML in the reply shows as text, and only the tags added
        // below are live.
        String html = escapeHtml(text);
        // Code spans are converted before bold and italics; the backticks need at least one
        // character between them.
        html = html.replaceAll("`([^`]+)`", "<code>$1</code>");
        // Double markers are handled before single ones so that ** is not read as two italic
        // markers. Example: "**a** and *b*" gives "<b>a</b> and <i>b</i>".
        html = html.replaceAll("\\*\\*(.+?)\\*\\*", "<b>$1</b>");
        html = html.replaceAll("__(.+?)__", "<b>$1</b>");
        // A single marker must not touch a word character or another marker on its outer side, nor
        // whitespace on its inner side, so "2*3*4" and "my_var_name" stay as they are.
        html = html.replaceAll("(?<![\\w*])\\*(?!\\s)(.+?)(?<!\\s)\\*(?![\\w*])", "<i>$1</i>");
        html = html.replaceAll("(?<![\\w_])_(?!\\s)(.+?)(?<!\\s)_(?![\\w_])", "<i>$1</i>");
        return html;
    }
}
