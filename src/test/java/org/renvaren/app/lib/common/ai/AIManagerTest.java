/*
 * Each test starts its own AiProviderServer and stops it afterwards. It then builds an AIProvider
 * aimed at one of the server's base URLs, with fixed local credentials, and asks a question
 * through a manager. ask adds the question to the "assistant-chat" history, sends the returned
 * Messages with a Reply as the listener, and waits until the reply ends. Reply is where the
 * results are gathered: chunks arrive through onResponseSuccess, and "[DONE]", an error or a
 * failure closes it, so chunks, text, last and error are read only after await.
 */
package org.renvaren.app.lib.common.ai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.gloo.GlooManager;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;

import server.AiProviderServer;

/**
 * Rules of the AI managers against the local replacement server (the streamed answers themselves
 * are tested from the app's start in app.main.AssistantJobsTest): Gloo's routing, the services'
 * errors, token limits, the history and the viewer script.
 */
public class AIManagerTest {
    private AiProviderServer server;

    /** Collects what a listener hears until the reply ends. */
    static class Reply implements ResponseListener {
        /**
         * Every successful chunk in arrival order, including the closing "[DONE]", which text()
         * leaves out and last() still sees.
         */
        final List<String> chunks = new ArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        /**
         * Stays null unless an error or failure arrived. Reads after await see it because
         * countDown happens-before a successful await returns.
         */
        String error;

        public void onFailure(String message) {
            error = "failure: " + message;
            end.countDown();
        }

        public void onResponseError(String message) {
            error = message;
            end.countDown();
        }

        public void onResponseSuccess(String response) {
            chunks.add(response);
            // Only the "[DONE]" marker ends a successful reply, so a stream that stops without it
            // and without an error leaves await to time out.
            if ("[DONE]".equals(response)) {
                end.countDown();
            }
        }

        Reply await() throws InterruptedException {
            // The ten-second bound makes a reply that never ends fail the test instead of hanging
            // the suite.
            assertTrue("reply ended", end.await(10, TimeUnit.SECONDS));
            return this;
        }

        String text() {
            StringBuilder text = new StringBuilder();
            for (String chunk : chunks) {
                if (!"[DONE]".equals(chunk)) {
                    text.append(chunk);
                }
            }
            return text.toString();
        }

        String last() {
            // Null when nothing arrived, as when a request fails before any chunk.
            return chunks.isEmpty() ? null : chunks.get(chunks.size() - 1);
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 is passed, and the real addresses come from the server's getGlooBaseUrl,
        // getOpenAIBaseUrl and getAnthropicBaseUrl.
        server = new AiProviderServer(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private AIProvider provider(AIProviderService service, String baseUrl, String model) {
        // Every credential kind is set on every provider. The error test shows that OpenAI's
        // answer depends on the API key and Gloo's token request on the client secret.
        AIProvider provider = new AIProvider(service);
        provider.setApiKey("local-key");
        provider.setClientId("local-client");
        provider.setClientSecret("local-secret");
        provider.setModel(model);
        provider.setCustomBaseUrl(baseUrl);
        return provider;
    }

    private Reply ask(BaseAIManager manager, String question, String instructions) throws InterruptedException {
        Reply reply = new Reply();
        Messages messages = manager.addUserMessageToHistory("assistant-chat", question, instructions);
        manager.sendMessages(messages, reply, "");
        return reply.await();
    }

    @Test
    public void glooRoutingComesFromFeatures() throws Exception {
        // The expected opening of the answer names the routing and tradition the server was asked
        // for, so startsWith checks what the three features sent.
        AIProvider provider = provider(AIProviderService.GLOO, server.getGlooBaseUrl(), "gloo-open-source-llama");
        provider.getFeatures().setValue("gloo-routing-mode", "model-family");
        provider.getFeatures().setValue("gloo-model-family", "google");
        provider.getFeatures().setValue("gloo-tradition", "catholic");
        assertTrue(ask(new GlooManager(provider), "Hi", "").text().startsWith("**Answer** from the google family, catholic tradition."));

        // With model-choice, the provider's model name decides instead of the model family, and
        // the tradition is still sent.
        provider.getFeatures().setValue("gloo-routing-mode", "model-choice");
        assertTrue(ask(new GlooManager(provider), "Hi", "").text().startsWith("**Answer** from model gloo-open-source-llama, catholic tradition."));

        // Unknown values fall back to auto routing and the evangelical tradition.
        provider.getFeatures().setValue("gloo-routing-mode", "fastest");
        provider.getFeatures().setValue("gloo-tradition", "other");
        assertTrue(ask(new GlooManager(provider), "Hi", "").text().startsWith("**Answer** from auto routing, evangelical tradition."));
    }

    @Test
    public void errorAnswersGiveTheServiceMessage() throws Exception {
        AIProvider openAI = provider(AIProviderService.OPENAI, server.getOpenAIBaseUrl(), "gpt-4o-mini");
        // A wrong key gives the service's 401 text after "Response Error: " and no chunks at all.
        // Anthropic with an empty model reaches the same path with a 400, while Gloo fails
        // earlier, at its token request, which shows as "Token Error: ".
        openAI.setApiKey("wrong");
        Reply reply = ask(new OpenAIManager(openAI), "Hi", "");
        assertEquals("Response Error: 401 Incorrect API key provided: wrong.", reply.error);
        assertTrue(reply.chunks.isEmpty());

        AIProvider anthropic = provider(AIProviderService.ANTHROPIC, server.getAnthropicBaseUrl(), "");
        assertEquals("Response Error: 400 model: Field required", ask(new AnthropicManager(anthropic), "Hi", "").error);

        AIProvider gloo = provider(AIProviderService.GLOO, server.getGlooBaseUrl(), "");
        gloo.setClientSecret("wrong");
        assertEquals("Token Error: 401 Client authentication failed.", ask(new GlooManager(gloo), "Hi", "").error);
    }

    @Test
    public void tokenLimitCutsTheStream() throws Exception {
        AIProvider openAI = provider(AIProviderService.OPENAI, server.getOpenAIBaseUrl(), "gpt-4o-mini");
        // The limit is set as a string feature. Through OpenAI's default API the stream gives four
        // chunks and then ends with the error "Incomplete: max_output_tokens".
        openAI.getFeatures().setValue("max-tokens", "4");
        Reply reply = ask(new OpenAIManager(openAI), "Explain John 1.", "");
        assertEquals(4, reply.chunks.size());
        assertEquals("Incomplete: max_output_tokens", reply.error);

        AIProvider anthropic = provider(AIProviderService.ANTHROPIC, server.getAnthropicBaseUrl(), "claude-haiku");
        anthropic.getFeatures().setValue("max-tokens", "4");
        reply = ask(new AnthropicManager(anthropic), "Explain John 1.", "");
        // Anthropic ends a cut reply differently: the text stops at the limit, and the last chunk
        // is still "[DONE]".
        assertEquals("**Answer** from model claude-haiku.\n\n", reply.text());
        assertEquals("[DONE]", reply.last());

        // OpenAI's Chat Completions when the provider asks for them: the limit goes as
        // max_completion_tokens, the chunks end with [DONE].
        openAI.getFeatures().setValue("openai-api", "chat-completions");
        reply = ask(new OpenAIManager(openAI), "Explain John 1.", "");
        assertEquals("**Answer** from model gpt-4o-mini.\n\n", reply.text());
        assertEquals("[DONE]", reply.last());
    }

    @Test
    public void historyAndViewerRules() {
        // The instructions become a system message that stays first in the history.
        // finalizeAssistantResponse is called with 2 each time, and after the third question the
        // history holds the system message, q2, a2 and q3, so q1's turn has been dropped.
        OpenAIManager manager = new OpenAIManager(provider(AIProviderService.OPENAI, server.getOpenAIBaseUrl(), "gpt-4o-mini"));
        manager.addUserMessageToHistory("chat", "q1", "Be brief.");
        manager.appendAssistantResponse("chat", "a");
        manager.appendAssistantResponse("chat", "1");
        manager.finalizeAssistantResponse("chat", 2);
        manager.addUserMessageToHistory("chat", "q2", "Be brief.");
        manager.appendAssistantResponse("chat", "partial");
        // The reset discards "partial", so the stored answer to q2 is only "a2", as index 2 shows.
        manager.resetPendingAssistantResponse("chat");
        manager.appendAssistantResponse("chat", "a2");
        manager.finalizeAssistantResponse("chat", 2);
        Messages history = manager.addUserMessageToHistory("chat", "q3", "Be brief.");
        // The system message stays first; older turns beyond the limit go.
        assertEquals(4, history.size());
        assertEquals("system", history.get(0).getRole());
        assertEquals("a2", history.get(2).getContent());
        assertEquals("q3", history.get(3).getContent());

        // The Markdown becomes HTML, and the apostrophe is escaped for the single-quoted
        // JavaScript string. The second call passes only ":\n- one", yet its HTML still begins
        // with the first text, so each call adds the chunk to the answer kept so far and renders
        // the whole. "[DONE]" gives showFooter() instead.
        assertEquals("setResponseHtml('<p>It\\'s <b>so</b></p>');", manager.getJavaScriptToRunInViewer("It's **so**"));
        assertEquals("setResponseHtml('<p>It\\'s <b>so</b>:</p><ul><li>one</li></ul>');",
                manager.getJavaScriptToRunInViewer(":\n- one"));
        assertEquals("showFooter();", manager.getJavaScriptToRunInViewer("[DONE]"));
    }
}
