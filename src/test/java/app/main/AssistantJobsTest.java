/*
 * Drives the AI assistant end to end under Robolectric. Each test starts the app through Launch
 * and reaches a ContentWebView, either the chat screen or the reader's assistant tab. It taps
 * links by calling the page's "java" bridge and reads back the JavaScript the app evaluates on
 * that page. A class-wide AiProviderServer answers every request; it starts once before all tests
 * and stops after them, so the tests share it. The scripts helper pumps the main looper and
 * collects each new script until a given end script, and answer picks the HTML update just before
 * showFooter(). crashesUnanswered points the provider at a socket that never replies and swaps in
 * a collecting crash handler, restoring both afterwards.
 */
package app.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationBarView;
import com.google.android.material.tabs.TabLayout;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderList;
import org.renvaren.app.lib.common.ai.gloo.GlooManager;
import org.renvaren.app.lib.common.ai.gloo.GlooModel;
import org.renvaren.app.lib.common.ai.gloo.GlooModelsListener;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import app.common.ContentWebView;
import app.reader.AudioPlayerFragment;
import app.reader.BookPageFragment;
import server.AiProviderServer;

/**
 * The AI assistant from the app's start against the local AI stand-in (the sample config's
 * providers point at 127.0.0.1:8092): the chat screen, a verse task on the reader's page, and the
 * same chat with each provider service.
 */
@RunWith(RobolectricTestRunner.class)
public class AssistantJobsTest {
    /**
     * Shared by every test in the class and kept up for the whole run, so conversation and request
     * state on the server side is not reset between tests.
     */
    private static AiProviderServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new AiProviderServer(8092);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Searches the view tree depth-first and returns the first ContentWebView in child order, or
     * null when the tree has none.
     */
    private static ContentWebView webView(View view) {
        if (view instanceof ContentWebView) {
            return (ContentWebView) view;
        }
        // The instanceof test in the loop condition ends the loop at once for a plain view, so the
        // cast only runs on groups.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ContentWebView found = webView(((ViewGroup) view).getChildAt(i));
            // A null from one child's branch means the search goes on with its siblings.
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The user taps a link of the page (its script calls window.java.onClick). */
    private static void tap(ContentWebView view, String link) {
        ((ContentWebView.PageBridge) shadowOf(view).getJavascriptInterface("java")).onClick(link);
    }

    /**
     * Sends the question as an ASSISTANT-ASK- link, the way the page's own script would.
     */
    private static void ask(ContentWebView view, String question) throws Exception {
        // URLEncoder writes a space as '+', so it is turned into %20; a real '+' is already %2B
        // and is not touched. For example "And Romans 8?" becomes
        // ASSISTANT-ASK-And%20Romans%208%3F.
        tap(view, "ASSISTANT-ASK-" + URLEncoder.encode(question, "UTF-8").replace("+", "%20"));
    }

    /** Each script the page is given, in order, until the reply ends (or 10 s pass). */
    private static List<String> scripts(ContentWebView view, String end) throws InterruptedException {
        List<String> scripts = new ArrayList<>();
        String before = shadowOf(view).getLastEvaluatedJavascript(); // the page's last script before the tap
        // Robolectric's main looper is paused, so its tasks only run when this loop runs them one
        // at a time.
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Stops after 2000 rounds or once the last collected script equals end; at most 5 ms is
        // slept per idle round, which bounds the wait at about 10 s.
        for (int i = 0; i < 2000 && (scripts.isEmpty() || !scripts.get(scripts.size() - 1).equals(end)); i++) {
            // With nothing queued, work from the request thread may still post to the looper
            // later, so the loop sleeps briefly and looks again.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            // Only the last evaluated script is visible, so several scripts run by one task show
            // up as the last of them.
            String last = shadowOf(view).getLastEvaluatedJavascript();
            // A script counts as new when it differs from the previous one collected, or from the
            // pre-tap script for the first; the same script twice in a row is therefore kept once.
            if (last != null && !last.equals(scripts.isEmpty() ? before : scripts.get(scripts.size() - 1))) {
                scripts.add(last);
            }
        }
        return scripts;
    }

    /** The page's answer when the reply has ended: the last HTML before showFooter(). */
    private static String answer(List<String> scripts) {
        // Fails unless the reply really ended with the footer, so a timed-out or stopped reply
        // cannot pass as an answer.
        assertEquals("showFooter();", scripts.get(scripts.size() - 1));
        // Needs at least two scripts; the one before the footer carries the whole rendered reply.
        return scripts.get(scripts.size() - 2);
    }

    /** The user opens the contents and taps Chat in the bottom navigation. */
    interface Steps {
        /**
         * Declared to throw Exception so the lambdas given to crashesUnanswered can call ask and
         * Thread.sleep directly.
         */
        void run() throws Exception;
    }

    /** Runs the steps with the AI provider pointed at a socket that never answers; the crashes on any thread meanwhile. */
    private static String crashesUnanswered(ReaderActivity activity, Steps steps) throws Exception {
        // Collects crashes from any thread while the steps run and during the settle that follows.
        List<Throwable> crashes = new ArrayList<>();
        // Kept so the runner's own handler is put back once the check is done.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        // The provider object is changed in place, so every request the steps start goes to the
        // silent socket.
        AIProvider provider = activity.getLibrary().getContentStore().getAiProvider();
        String url = provider.getBaseUrl();
        // Port 0 takes a free port, and the backlog of 1 lets the connection be made; nothing ever
        // accepts it, so the request waits with no reply.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            provider.setCustomBaseUrl("http://127.0.0.1:" + silent.getLocalPort() + "/openai/v1/");
            // The steps run while the socket is open; leaving the try block closes it, which ends
            // the waiting request in a failure.
            steps.run();
        }
        // Gives that failure time to play out on the request thread, where a crash would reach the
        // collecting handler.
        Launch.settle(500);
        // Restored only after the settle, so crashes that come late from the closed connection are
        // still collected.
        Thread.setDefaultUncaughtExceptionHandler(handler);
        // Puts the server's URL back for the rest of the calling test.
        provider.setCustomBaseUrl(url);
        // An empty list prints as "[]", which is what the callers compare against.
        return crashes.toString();
    }

    /**
     * Opens the chat screen and checks that it is the assistant's: its page has the query box and
     * the toolbar shows the chat's title.
     */
    private static ContentWebView openChat(ReaderActivity activity) {
        Launch.drawer(activity, 100);
        NavigationBarView bar = Launch.find(activity.getWindow().getDecorView(), NavigationBarView.class);
        // Matches the menu item by its title, not its id; with no Chat item nothing is selected
        // and the checks below fail.
        for (int i = 0; i < bar.getMenu().size(); i++) {
            if ("Chat".contentEquals(bar.getMenu().getItem(i).getTitle())) {
                bar.setSelectedItemId(bar.getMenu().getItem(i).getItemId());
            }
        }
        // Runs the fragment transaction the selection started, so the Fragment-Chat tag can be
        // found.
        Launch.idle();
        Fragment chat = activity.getSupportFragmentManager().findFragmentByTag("Fragment-Chat");
        assertTrue(chat instanceof app.reader.AssistantFragment);
        ContentWebView view = webView(chat.getView());
        // The query element in the loaded HTML shows that the chat page itself was loaded.
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().data.contains("id=\"assistant-query\""));
        // The toolbar shows the definition's chat title.
        android.widget.TextView title = Launch.find(activity.findViewById(R.id.toolbar_layout), android.widget.TextView.class);
        assertEquals("Ask the assistant", title.getText().toString());
        return view;
    }

    /**
     * Asks three questions in one conversation: a streamed Markdown answer, a follow-up counted as
     * question 2, and one sent through the question-format.
     */
    @Test
    public void chatStreamsMarkdownAnswersAndKeepsTheConversation() throws Exception {
        ContentWebView chat = openChat(Launch.start());
        ask(chat, "What does John 3:16 say?");
        // Collection starts at the tap, so the first script is the question echoed into the page.
        List<String> scripts = scripts(chat, "showFooter();");
        assertEquals("addChatQuestion(\"What does John 3:16 say?\");", scripts.get(0));
        // One viewer update per streamed chunk, the Markdown rendered to HTML as it grows.
        assertTrue(scripts.size() > 20);
        // The first chunk is already rendered as HTML before the rest of the reply arrives.
        assertEquals("setResponseHtml('<p><b>Answer</b></p>');", scripts.get(1));
        String answer = answer(scripts);
        assertTrue(answer, answer.startsWith("setResponseHtml('<p><b>Answer</b> from model gpt-4o-mini.</p>"));
        assertTrue(answer, answer.contains("<li>John 3:16 is in the New Testament, chapter 3, verses 16.</li>"));
        assertTrue(answer, answer.contains("<li>Instructions followed: You help the reader understand the Bible text.</li>"));

        // Nothing is reset between questions, so the earlier exchange goes with this one and the
        // server numbers it 2.
        ask(chat, "And Romans 8?");
        answer = answer(scripts(chat, "showFooter();"));
        assertTrue(answer, answer.contains("This is question 2 of the conversation"));

        // The question-format: the interface language and the assistant's content id filled in.
        withQuestionFormat(Launch.controller.get());
        ask(chat, "Why?");
        answer = answer(scripts(chat, "showFooter();"));
        // %language% became en, %content% the assistant-id asst-1, and %question% the text asked.
        assertTrue(answer, answer.contains("You asked: In en, for asst-1: Why?</p>"));
    }

    /** The assistant's question-format with all three fields, and an assistant id for its provider. */
    private static void withQuestionFormat(ReaderActivity activity) {
        // Sets the format in the content store's settings; its placeholders are filled when a
        // question is sent.
        activity.getLibrary().getContentStore().getSettings().setValue("question-format", "In %language%, for %content%: %question%");
        // The %content% value comes from this provider feature.
        activity.getLibrary().getContentStore().getAiProvider().getFeatures().setValue("assistant-id", "asst-1");
    }

    /**
     * Stops replies in mid-stream, checks that a question asked right after Stop is not mixed with
     * the stopped one, leaves the chat while a request hangs, and shows a server error.
     */
    @Test
    public void chatStopsARunningAnswerAndShowsErrors() throws Exception {
        ReaderActivity activity = Launch.start();
        ContentWebView chat = openChat(activity);
        ask(chat, "What does John 3:16 say?");
        // Stop is tapped before the looper runs any of the reply, so the request is cancelled
        // while still in flight.
        tap(chat, "ASSISTANT-STOP");
        // The stopped request ends as a cancelled call: the cursor goes and the send button is ready again.
        List<String> stopped = scripts(chat, "hideCursor();");
        // The script just before hideCursor() holds the cancel message.
        assertTrue(stopped.toString(), stopped.get(stopped.size() - 2).endsWith("Canceled</p>');"));
        ask(chat, "And Romans 8?");
        assertTrue(answer(scripts(chat, "showFooter();")).contains("This is question 2 of the conversation"));
        // A question asked at once after Stop shows only its own answer, not the stopped one's "Canceled".
        ask(chat, "And Romans 9?");
        // Romans 9 is stopped and Romans 10 asked before any reply task runs, so a late update
        // from the stopped request would show at the start of this answer.
        tap(chat, "ASSISTANT-STOP");
        ask(chat, "And Romans 10?");
        String answer = answer(scripts(chat, "showFooter();"));
        assertTrue(answer, answer.startsWith("setResponseHtml('<p><b>Answer</b> from model gpt-4o-mini.</p>"));

        // The user leaves the chat while the server holds the answer, which then fails: no crash on the request thread.
        ContentWebView left = chat;
        assertEquals("[]", crashesUnanswered(activity, () -> {
            ask(left, "And Romans 11?");
            // Leaves the chat for the drawer while the silent socket holds the request.
            Launch.drawer(activity, 100);
        }));
        // The chat is opened afresh, since the earlier screen was left.
        chat = openChat(activity);

        // A wrong key makes the server reply 401, and the app shows its message as the response.
        activity.getLibrary().getContentStore().getAiProvider().setApiKey("wrong");
        ask(chat, "Hi");
        // An error reply also ends with hideCursor(), not the footer.
        List<String> scripts = scripts(chat, "hideCursor();");
        assertTrue(scripts.toString(), scripts.contains(
                "setResponseHtml('<p>Error: Response Error: 401 Incorrect API key provided: wrong.</p>');"));
    }

    @Test
    public void verseTaskSendsTheReferenceAndAnswersOnThePage() throws Exception {
        ReaderActivity activity = Launch.start();
        // The reader's tabs: the text and the assistant, whose page lists the config's tasks.
        TabLayout tabs = activity.findViewById(IdRes.bookTabs);
        // Tab 1 is the assistant; tab 0, used later, is the text.
        assertEquals("Assistant", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        // Gives the tab change time to build the reader's page fragments.
        Launch.settle(1000);
        AudioPlayerFragment viewer = (AudioPlayerFragment) activity.getSupportFragmentManager().findFragmentByTag("BookViewer");
        ContentWebView page = null;
        // Only the first BookPageFragment is taken: the chapter shown first.
        for (Fragment f : viewer.getChildFragmentManager().getFragments()) {
            if (page == null && f instanceof BookPageFragment) {
                page = webView(f.getView()); // John 1, shown first
            }
        }
        // The definition's words in the interface language: heading, the task's title, the chat entry.
        String tasks = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(tasks, tasks.contains("<div class=\"assistant-heading\">Assistant</div>"));
        assertTrue(tasks, tasks.contains("id=\"AT-0\">Explain this passage</div>"));
        assertTrue(tasks, tasks.contains("id=\"ASSISTANT-CHAT\">Ask the assistant</div>"));
        // A task tapped again after Stop while its reply streams shows only its own answer.
        tap(page, "AT-0");
        // Stop and the same task again, all before the looper runs; only the second reply may
        // reach the page.
        tap(page, "ASSISTANT-STOP");
        tap(page, "AT-0");
        String answer = answer(scripts(page, "showFooter();"));
        assertTrue(answer, answer.startsWith("setResponseHtml('<p><b>Answer</b> from model gpt-4o-mini.</p>"));
        // When the reply ends, the page holds the task's response page with its heading, ask
        // button and footer text.
        String response = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(response, response.contains(">Explain this passage</div>"));
        assertTrue(response, response.contains("id=\"ASSISTANT-button-ask\">Ask the assistant</div>"));
        assertTrue(response, response.contains("id=\"footer\">Answers can contain mistakes.</div>"));
        // The task's prompt went out with the chapter shown in place of %reference% ("book chapter", no verses).
        assertTrue(answer, answer.contains("You asked: Explain the meaning of John 1.</p>"));
        // With no verses selected, the reference is only book and chapter.
        assertTrue(answer, answer.contains("<li>John 1 is in the New Testament, chapter 1.</li>"));
        // A question asked on the page goes in the question-format too, with its reference.
        withQuestionFormat(activity);
        // A question asked on the reader's page also goes through the question-format, with the
        // reference added after it.
        ask(page, "Why?");
        answer = answer(scripts(page, "showFooter();"));
        assertTrue(answer, answer.contains("You asked: In en, for asst-1: Why? Reference: "));
        ask(page, "And Romans 8?"); // the page's Stop ends the request, as the chat's does
        tap(page, "ASSISTANT-STOP");
        // As in the chat, a stopped reply ends with hideCursor().
        List<String> stopped = scripts(page, "hideCursor();");
        assertTrue(stopped.toString(), stopped.get(stopped.size() - 2).endsWith("Canceled</p>');"));

        // The Text tab while a task answers, and at once after Stop: no crash, and the assistant answers again.
        ContentWebView asking = page;
        assertEquals("[]", crashesUnanswered(activity, () -> {
            // A task starts against the silent socket; switching to the Text tab and back rebuilds
            // the page fragments while it waits.
            tap(asking, "AT-0");
            Launch.idle();
            tabs.getTabAt(0).select();
            tabs.getTabAt(1).select();
            // The tab switch replaced the page, so its view is looked up again in the first child
            // fragment.
            ContentWebView again = webView(viewer.getChildFragmentManager().getFragments().get(0).getView());
            tap(again, "AT-0");
            tap(again, "ASSISTANT-STOP");
            Launch.idle();
            // Lets the request thread get past the Stop before the tab changes once more.
            Thread.sleep(300);
            tabs.getTabAt(0).select();
        }));
        // With the socket closed and the URL restored, the assistant must answer on a freshly
        // built page.
        tabs.getTabAt(1).select();
        page = webView(viewer.getChildFragmentManager().getFragments().get(0).getView());
        tap(page, "AT-0");
        assertTrue(answer(scripts(page, "showFooter();")).contains("You asked: Explain the meaning of John 1.</p>"));
    }

    /** The task's prompt for a selected passage (its verses), and for the page shown when none is given. */
    @Test
    public void taskPromptsFillTheReferenceOfTheSelectionOrThePage() throws Exception {
        // Calls the library's message builder and task page directly, with no screen involved.
        app.publication.ScriptureReader library = Launch.start().getLibrary();
        app.assistant.AssistantTask task = library.getContentStore().getTasks().get(0);
        // The verses "1-3" are written after the chapter, giving John 1:1-3 in the prompt.
        org.renvaren.app.lib.common.ai.Messages messages = library.buildMessages(task, new app.publication.Reference("C01", "JHN", 1, "1-3"));
        // Message 0 holds the system instructions and message 1 the task's prompt with %reference%
        // filled.
        assertEquals("You help the reader understand the Bible text.", messages.get(0).getContent());
        assertEquals("Explain the meaning of John 1:1-3.", messages.get(1).getContent());
        // With a null reference the chapter on show is used, without verses.
        assertEquals("Explain the meaning of John 1.", library.buildMessages(task, null).get(1).getContent());
        // A task without a title is listed by its prompt, filled as the request fills it.
        task.getTitle().clear();
        // Once the title is cleared, the task's entry in the list falls back to its prompt, filled
        // with the same reference.
        String list = new app.assistant.AssistantPage(library, library.getContentStore()).buildTasksPage(new app.publication.Reference("C01", "JHN", 1, "1-3"));
        assertTrue(list, list.contains("id=\"AT-0\">Explain the meaning of John 1:1-3.</div>"));
    }

    @Test
    public void theChatWorksWithAnthropicAndGloo() throws Exception {
        ReaderActivity activity = Launch.start();
        AIProviderList providers = activity.getLibrary().getContentStore().getProviders();
        // Each switch turns off the provider in use before turning on the next; the second
        // provider answers as claude-haiku.
        providers.get(0).setEnabled(false);
        providers.get(1).setEnabled(true);
        ContentWebView chat = openChat(activity);
        ask(chat, "Explain Genesis 1:1.");
        String answer = answer(scripts(chat, "showFooter();"));
        assertTrue(answer, answer.startsWith("setResponseHtml('<p><b>Answer</b> from model claude-haiku.</p>"));
        assertTrue(answer, answer.contains("Instructions followed: You help the reader understand the Bible text."));

        // Gloo: a client-credentials token first, then the chat routed as its settings say.
        providers.get(1).setEnabled(false);
        // The third provider is Gloo, whose reply names the model family and tradition from its
        // settings.
        providers.get(2).setEnabled(true);
        ask(chat, "Explain Genesis 1:1.");
        answer = answer(scripts(chat, "showFooter();"));
        assertTrue(answer, answer.startsWith("setResponseHtml('<p><b>Answer</b> from the anthropic family, evangelical tradition.</p>"));

        final List<GlooModel> models = new ArrayList<>();
        final CountDownLatch loaded = new CountDownLatch(1);
        ((GlooManager) ((ReaderApp) activity.getApplication()).getAiManager()).getModels(new GlooModelsListener() {
            public void onModelsSuccess(List<GlooModel> list) {
                models.addAll(list);
                loaded.countDown();
            }

            // Error and failure also release the latch, so a failed load ends the wait early and
            // the size check reports it.
            public void onModelsError(String message) {
                loaded.countDown();
            }

            public void onModelsFailure(String message) {
                loaded.countDown();
            }
        });
        // Up to 100 waits of 50 ms, about 5 s, with the main looper run between them so callbacks
        // posted to it can arrive.
        for (int i = 0; i < 100 && !loaded.await(50, TimeUnit.MILLISECONDS); i++) {
            Launch.idle();
        }
        // The server lists four models; the second one's prices are checked below.
        assertEquals(4, models.size());
        // Per-thousand prices are dropped, per-million prices labelled.
        assertEquals("Input: $0.8, Output: $4", models.get(1).getPricing());
    }
}
