/*
 * Sets up the app's shared objects and hands them to the rest of the app. onCreate builds the
 * scripture reader, UI state, UI settings, playback manager and download controller in a fixed
 * order. The data source, quiz database and each assistant manager are built on first request and
 * then cached in fields. getAiManager reads the content store's AI provider and returns the
 * matching Gloo, Anthropic or OpenAI manager, with OpenAI as the fallback. Every lazy getter goes
 * through getScriptureReader, so none of them may run before onCreate has assigned the reader.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.StringUtils;

import org.renvaren.app.android.scripture.ReaderJsInterfaceBuilder;
import org.renvaren.app.lib.common.ai.AIManager;
import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.anthropic.AnthropicManager;
import org.renvaren.app.lib.common.ai.gloo.GlooManager;
import org.renvaren.app.lib.common.ai.openai.OpenAIManager;

import app.assistant.AssistantSource;
import app.common.ContentWebView;
import app.model.PresenterContract;
import app.presenter.EditorPresenter;
import app.publication.ScriptureReader;
import app.quiz.QuizDatabase;
import app.ui.AppHost;
import app.ui.HostCallbacks;
import app.ui.ReaderJsInterface;
import app.ui.UiSettings;
import app.ui.UiState;
import audio.download.DownloadController;
import audio.download.PlaybackManager;

public abstract class AiAppBase extends AppHost {
    private PlaybackManager playbackManager;
    private UiState uiState = null;
    private UiSettings uiSettings = null;
    private ScriptureReader scriptureReader = null;
    private DownloadController downloadController = null;
    private DataSource dataSource = null;
    /**
     * Each manager is built once, with the provider read at that moment, and then reused. A later
     * change of provider in the content store does not reach a manager that is already built.
     */
    private OpenAIManager openAiManager = null;
    private AnthropicManager anthropicManager = null;
    private GlooManager glooManager = null;
    private QuizDatabase quizDatabase = null;

    private AnthropicManager getAnthropicManager() {
        if (anthropicManager == null) {
            AssistantSource contentStore = getScriptureReader().getContentStore();
            anthropicManager = new AnthropicManager(contentStore.getAiProvider());
        }
        return anthropicManager;
    }
    private GlooManager getGlooManager() {
        if (glooManager == null) {
            AssistantSource contentStore = getScriptureReader().getContentStore();
            glooManager = new GlooManager(contentStore.getAiProvider());
        }
        return glooManager;
    }
    private OpenAIManager getOpenAIManager() {
        if (openAiManager == null) {
            AssistantSource contentStore = getScriptureReader().getContentStore();
            openAiManager = new OpenAIManager(contentStore.getAiProvider());
            SharedPreferences prefs = getPreferences();
            // The stored name is read under the key assistant-user, and the empty default is what
            // marks the first build.
            String user = prefs.getString("assistant-user", "");
            // A random user name is generated once and kept in the preferences.
            if (StringUtils.isNullOrEmpty(user)) {
                user = openAiManager.generateRandomUserName();
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("assistant-user", user);
                // apply writes to disk in the background, but later reads of the same preferences
                // see the value at once, and setUser below uses the local variable anyway.
                editor.apply();
            }
            openAiManager.setUser(user);
        }
        return openAiManager;
    }
    public AIManager getAiManager() {
        // A null provider, or any service other than GLOO and ANTHROPIC, falls through to the
        // OpenAI manager. For example, a provider whose service is ANTHROPIC gets the Anthropic
        // manager, which is built on the first such call and cached after that.
        AIProvider aiProvider = getScriptureReader().getContentStore().getAiProvider();
        if (aiProvider != null) {
            switch (aiProvider.getProviderService()) {
                case GLOO: return getGlooManager();
                case ANTHROPIC: return getAnthropicManager();
            }
        }
        return getOpenAIManager();
    }
    public PlaybackManager getPlaybackManager() {
        return playbackManager;
    }
    public DownloadController getDownloadController() {
        return downloadController;
    }
    public ReaderJsInterface createJsInterface() {
        return new ReaderJsInterfaceBuilder();
    }
    /** The book selector's modern layout, unless the app definition asks for the legacy one. */
    public boolean isModernLayoutEnabled() {
        return !getScriptureReader().getSettings().getConfig().isEnabled("book-select-legacy");
    }
    public ContentWebView createWebView(Context context, int backgroundColor) {
        ContentWebView webView = new ContentWebView(context);
        webView.setBackgroundColor(backgroundColor);
        return webView;
    }
    /** The user agent the app's streams are requested with: the system's. */
    public String getUserAgent() {
        // System.getProperty returns null when http.agent is not set, and that null is passed on
        // to the caller.
        return System.getProperty("http.agent");
    }
    public ScriptureReader getScriptureReader() {
        return scriptureReader;
    }
    public QuizDatabase getQuizDatabase() {
        if (quizDatabase == null) {
            quizDatabase = new QuizDatabase(this, getScriptureReader());
        }
        return quizDatabase;
    }
    public DataSource getDataSource() {
        if (dataSource == null) {
            dataSource = new DataSource(this);
        }
        return dataSource;
    }
    @Override
    protected PresenterContract createPresenter() {
        // Reads the field, not the getter, so if this runs before onCreate assigns the field, the
        // presenter gets a null reader.
        return new EditorPresenter(this, scriptureReader);
    }
    @Override
    public UiState getUiState() {
        return uiState;
    }
    @Override
    public HostCallbacks getHostCallbacks() {
        // The same cached DataSource also serves as the host callbacks, so both getters share one
        // instance.
        return getDataSource();
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // The reader is created and registered before UiState and initUi, so both can reach it.
        // uiSettings, playbackManager and downloadController are assigned only after initUi, so
        // their getters return null while initUi runs.
        scriptureReader = new ScriptureReader(null);
        setScriptureReader(scriptureReader);
        uiState = new UiState(this);
        initUi();
        uiSettings = new UiSettings(null);
        playbackManager = new PlaybackManager();
        downloadController = new DownloadController(this);
    }
    @Override
    public UiSettings getUiSettings() {
        return uiSettings;
    }
}
