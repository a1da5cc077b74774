/*
 * Runs a chat with an AI assistant inside a web page. A question arrives as an "ASSISTANT-ASK-"
 * link; sendQuestion stops any running request, builds the prompt from the book's content store,
 * adds it to the "assistant-chat" history and streams replies through a ResponseListener. Each
 * reply chunk is recorded in the history and then posted to the main thread. There it is dropped
 * if the manager reports the request's thread as replaced; otherwise the manager turns it into
 * page script. The scroll fields drive hiding and showing of the bottom navigation.
 */
package app.reader;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.BaseAIManager;
import org.renvaren.app.lib.common.ai.Messages;
import org.renvaren.app.lib.common.ai.ResponseListener;

import app.assistant.AssistantSource;
import app.assistant.AssistantCredentials;
import app.assistant.AssistantPage;
import app.audiobook.ui.BottomNavFragment;
import app.common.ContentWebView;
import app.main.ContentManager;
import app.main.ReaderApp;
import app.navigation.PlaylistSection;
import app.util.StringUtils;

public class AssistantFragment extends ContentFragment {
    /**
     * Last scroll position seen, used to get the distance moved since the previous scroll event.
     */
    private int scrollY = 0;
    /**
     * Running scroll distance in one direction: positive downward, negative upward, reset when the
     * direction changes or after the navigation is toggled.
     */
    private int scrollAccumulator = 0;
    private BaseAIManager getAiManager() {
        ReaderApp app = getAppState();
        return (app != null) ? app.getAiManager() : null;
    }

    private String getAssistantKey(){
        AssistantSource contentStore = getBookSource().getContentStore();
        return (contentStore != null) ? contentStore.getId() : null;
    }

    public static AssistantFragment newInstance() {
        return new AssistantFragment();
    }

    private void sendQuestion(String question){
        // Stops the previous request first, so its replies stop before this question's replies
        // start.
        stopThreads();

        AssistantSource contentStore = getBookSource().getContentStore();
        String contentId = getAssistantKey();
        // Without a content store the question is sent as typed.
        String message = (contentStore != null) ? contentStore.buildPrompt(question, contentId) : question;

        BaseAIManager aiManager = getAiManager();
        if (aiManager != null) {
            AIProvider aiProvider = (contentStore != null) ? contentStore.getProvider() : null;
            String systemMessage = "";
            // A system message is only added when the provider has no assistant id of its own;
            // otherwise it stays empty.
            if (contentStore != null && aiProvider != null && !aiProvider.hasAssistantId()) {
                systemMessage = contentStore.getSystemMessage();
            }
            Messages messages = aiManager.addUserMessageToHistory("assistant-chat", message, systemMessage);

            ResponseListener listener = new ResponseListener() {
                @Override
                public void onFailure(String errorMsg) {
                    aiManager.resetPendingAssistantResponse("assistant-chat");
                    forwardResponse(AssistantFragment.this, errorMsg);
                    runScript("hideCursor();");
                    Log.i("AB-Assistant", "Response Failure: " + errorMsg);
                }
                @Override
                public void onResponseError(String errorMsg) {
                    aiManager.resetPendingAssistantResponse("assistant-chat");
                    forwardResponse(AssistantFragment.this, "Error: " + errorMsg);
                    runScript("hideCursor();");
                    Log.i("AB-Assistant", "Response Error: " + errorMsg);
                }
                @Override
                public void onResponseSuccess(String responseMsg) {
                    // "[DONE]" ends the stream: the collected reply is finalized instead of
                    // appended, and "[DONE]" itself is still forwarded to the page.
                    if ("[DONE]".equals(responseMsg)) {
                        aiManager.finalizeAssistantResponse("assistant-chat", 20);
                    } else {
                        aiManager.appendAssistantResponse("assistant-chat", responseMsg);
                    }
                    forwardResponse(AssistantFragment.this, responseMsg);
                }
            };
            ContentWebView webView = getWebView();
            if (webView != null) {
                // The question is shown in the page even when no provider is set and nothing is
                // sent.
                String code = "addChatQuestion(\"" + BottomNavFragment.escapeString(question) + "\");";
                webView.runJavaScript(code);
            }
            if (contentStore != null && aiProvider != null) {
                aiManager.sendMessages(messages, listener, AssistantCredentials.getCredentials());
            }
        }
    }

    private void stopThreads() {
        BaseAIManager aiManager = getAiManager();
        if (aiManager != null) {
            aiManager.stopThreads();
        }
    }

    private void evaluateInViewer(String msg) {
        // Newlines are replaced with 'X' so each reply chunk logs as one line.
        Log.d("AB-Assistant", msg.replace('\n', 'X'));
        BaseAIManager aiManager = getAiManager();
        if (aiManager != null) {
            // The manager turns the reply into page script; an empty result runs nothing.
            String jsCode = aiManager.getJavaScriptToRunInViewer(msg);
            if (StringUtils.isNotEmpty(jsCode)) {
                ContentWebView webView = getWebView();
                if (webView != null) {
                    webView.runJavaScript(jsCode);
                }
            }
        }
    }

    private void postResponse(String response) {
        // The listener's thread is captured here, because inside the posted Runnable the current
        // thread is the main one.
        Thread request = Thread.currentThread();
        getMainView().post(new Runnable() {
            public void run() {
                if (isReplaced(request)) {
                    return;
                }
                synchronized (this) {
                    forwardToViewer(AssistantFragment.this, response);
                }
            }
        });
    }

    /** The listener's scripts (hideCursor) are posted as its replies are, and dropped as they are. */
    @Override
    protected void runScript(String script) {
        Thread request = Thread.currentThread();
        getMainView().post(new Runnable() {
            public void run() {
                if (!isReplaced(request)) {
                    AssistantFragment.super.runScript(script);
                }
            }
        });
    }

    /** Posted from the thread of a request that a newer one replaced: it writes nothing into the page. */
    private boolean isReplaced(Thread request) {
        BaseAIManager aiManager = getAiManager();
        return aiManager != null && aiManager.isReplaced(request);
    }

    static void forwardToViewer(AssistantFragment fragment, String response) {
        fragment.evaluateInViewer(response);
    }

    static void forwardResponse(AssistantFragment fragment, String response) {
        fragment.postResponse(response);
    }

    @Override
    protected int getBottomInset(View root, WindowInsetsCompat insets) {
        // The bottom inset is 0 while the navigation view is shown and the screen isn't in
        // landscape with navigation; otherwise it is the system bars' bottom inset.
        boolean showNavView = !isLandscapeWithNav() && isNavVisible();
        Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

        return showNavView ? 0 : systemBars.bottom;
    }

    ////////////////////////////////////
    // ContentFragment methods
    ////////////////////////////////////
    @Override
    public int getMenuId() {
        return 10;
    }

    @Override
    protected void loadContent() {
        showNavigationFor(PlaylistSection.CHAT, null);
        resetChat();
    }

    @Override
    protected void handleUrl(String url) {
        String normalizedUrl = StringUtils.normalize(url);
        if (normalizedUrl.startsWith("ASSISTANT-ASK-")) {
            // 14 is the length of "ASSISTANT-ASK-", so the rest is the encoded question; an empty
            // question is not sent.
            String question = decodeUrl(normalizedUrl.substring(14));
            if (StringUtils.isNotEmpty(question)) {
                sendQuestion(question);
            }
        } else if (normalizedUrl.startsWith("ASSISTANT-STOP")) {
            stopThreads();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity a = (Activity) context;

            // This makes sure that the container activity has implemented
            // the callback interface. If not, it throws an exception.
            try {
                navItemListener = (BottomNavFragment.NavItemListener) a;
            } catch (ClassCastException e) {
                throw new ClassCastException(a + " must implement OnBottomNavigationMenuListener");
            }
        }
    }

    @Override
    protected void onScrollChanged() {
        // Without a navigation view there is nothing to hide or show.
        if (!hasNavView()) return;
        ContentWebView webView = getWebView();
        if (webView != null) {
            // scrollY is updated on every event, even a small one, so a slow scroll of at most 4dp
            // per event never adds to the accumulator.
            int oldScrollY = scrollY;
            scrollY = webView.getScrollYPosition();
            // At the top the navigation is shown and tracking starts over.
            if (scrollY <= 0) {
                scrollAccumulator = 0;
                showNavView();
                return;
            }
            int diff = scrollY - oldScrollY;
            int minDelta = dpToPx(4);
            if (Math.abs(diff) > minDelta) {
                // Example in dp: moves of +5, +5 and +5 sum to 15, which reaches the 12dp hide
                // threshold, so the navigation hides and the sum resets; after +10, a move of -6
                // replaces the sum with -6, and upward moves must then total 32dp to show it
                // again.
                if ((scrollAccumulator > 0 && diff < 0) || (scrollAccumulator < 0 && diff > 0)) {
                    scrollAccumulator = diff;
                } else {
                    scrollAccumulator += diff;
                }
                int hideThreshold = dpToPx(12);
                int showThreshold = dpToPx(32);
                if (scrollAccumulator >= hideThreshold && isNavVisible()) {
                    hideNavView();
                    scrollAccumulator = 0;
                } else if (scrollAccumulator <= -showThreshold && !isNavVisible()) {
                    showNavView();
                    scrollAccumulator = 0;
                }
            }
        }
    }

    private void resetChat() {
        // Scroll tracking restarts with the new page.
        scrollY = 0;
        scrollAccumulator = 0;
        BaseAIManager aiManager = getAiManager();
        if (aiManager != null) {
            // History is cleared so the new page starts an empty conversation.
            aiManager.clearChatHistory("assistant-chat");
        }
        ContentManager docTools = getDocumentTools();
        AssistantPage contentTools = docTools.getAssistantPageBuilder();
        contentTools.setAssistantKey(getAssistantKey());
        String message = contentTools.buildChatPage("", "");

        ContentWebView webView = getWebView();
        // The view is initialized before the empty chat page is loaded into it.
        webView.initialize();
        webView.loadHtml(message);
    }

    @Override
    public void onReload() {
        resetChat();
        applyNavColors();
    }
}
