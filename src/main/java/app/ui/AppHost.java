package app.ui;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import app.builder.AppContext;
import app.model.PresenterContract;
import app.publication.ScriptureReader;
import common.PlayerConfig;
import media.PlaybackSettings;

/**
 * The application base: it holds the app's preferences, the library (the scripture reader) the
 * screens work on, the playback settings, and the presenter its subclass creates once the UI is
 * set up.
 */
public abstract class AppHost extends Application {
    public static final String PREFERENCES_NAME = "app-preferences";

    private ScriptureReader scriptureReader = null;
    private PresenterContract presenter = null;
    private PlaybackSettings playbackSettings = null;
    private PlayerConfig playerConfig = null;

    protected abstract PresenterContract createPresenter();

    public abstract UiState getUiState();

    public abstract UiSettings getUiSettings();

    public abstract HostCallbacks getHostCallbacks();

    public SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public void setScriptureReader(ScriptureReader scriptureReader) {
        this.scriptureReader = scriptureReader;
    }

    /** The library the app was given (see setScriptureReader). */
    public AppContext getAppContext() {
        return scriptureReader;
    }

    /** Creates the presenter of the UI: the library must be set first. */
    protected void initUi() {
        presenter = createPresenter();
    }

    public PresenterContract getPresenter() {
        if (presenter == null) {
            presenter = createPresenter();
        }
        return presenter;
    }

    public PlaybackSettings getPlaybackSettings() {
        if (playbackSettings == null) {
            playbackSettings = new PlaybackSettings();
        }
        return playbackSettings;
    }

    public PlayerConfig getPlayerConfig() {
        if (playerConfig == null) {
            playerConfig = new PlayerConfig();
        }
        return playerConfig;
    }
}
