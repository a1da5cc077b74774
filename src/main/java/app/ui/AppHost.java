/*
 * Application base that holds the state shared by all screens. The library is set from outside
 * with setScriptureReader and must be set before isFeatureEnabled, initUi or the analytics config
 * are used. The presenter, playback settings, player config and account are each created on first
 * request and then reused. Subclasses supply the presenter and the UI state, settings and
 * callbacks.
 */
package app.ui;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import app.analytics.AnalyticsHandler;
import app.analytics.AnalyticsTracker;
import app.builder.AppContext;
import app.model2.TrackingConfig;
import app.model.PresenterContract;
import app.publication.ScriptureReader;
import common.PlayerConfig;
import media.PlaybackSettings;
import support.ControllerHandle;

/**
 * The application base: it holds the app's preferences, the library (the scripture reader) the
 * screens work on, the playback settings, and the presenter its subclass creates once the UI is
 * set up.
 */
public abstract class AppHost extends Application {
    /**
     * Name of the private preferences file. getPreferences opens it by this name on each call.
     */
    public static final String PREFERENCES_NAME = "app-preferences";

    private ScriptureReader scriptureReader = null;
    private PresenterContract presenter = null;
    private PlaybackSettings playbackSettings = null;
    private PlayerConfig playerConfig = null;
    private final SystemBarInsets systemBarInsets = new SystemBarInsets();
    private final ArrayList<AnalyticsHandler> analyticsHandlers = new ArrayList<>();
    private AnalyticsTracker analytics = null;
    private AccountRequest account = null;

    /**
     * Called by initUi, and by getPresenter when no presenter exists yet.
     */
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
        // Returns null until setScriptureReader has been called.
        return scriptureReader;
    }

    /** A feature of the app definition is on. */
    public boolean isFeatureEnabled(String name) {
        return scriptureReader.getSettings().getFeatures().getBoolean(name);
    }

    /** Creates the presenter of the UI: the library must be set first. */
    protected void initUi() {
        // Always makes a new presenter and replaces any existing one. getPresenter only creates
        // one when none exists.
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

    /** The services the usage is reported to (the app definition's tracking settings apply). */
    public void addAnalyticsHandler(AnalyticsHandler handler) {
        analyticsHandlers.add(handler);
    }

    /**
     * Reports usage to the analytics services while the app definition allows it and the user's
     * "share-usage-data" setting (its default from the app definition) is on.
     */
    public AnalyticsTracker getAnalytics() {
        if (analytics == null) {
            // Created once. The overrides read the reader and the handler list at each call, so a
            // library set later and handlers added later still take effect.
            analytics = new AnalyticsTracker() {
                @Override
                protected TrackingConfig getConfig() {
                    return scriptureReader.getSettings().getBookDefaults();
                }

                @Override
                public Iterable getQueuedEvents() {
                    // Hands out the live handler list itself.
                    return analyticsHandlers;
                }

                @Override
                protected boolean isTrackingEnabled() {
                    // Checked first so that tracking is off, instead of failing, before the
                    // library is set.
                    if (scriptureReader == null) {
                        return false;
                    }
                    app.model2.Catalog features = scriptureReader.getSettings().getFeatures();
                    // The user's own value wins when the features hold one. Otherwise the app
                    // definition's default applies. Example: with no "share-usage-data" key and a
                    // default of true, tracking is on.
                    return features.has("share-usage-data") ? features.getBoolean("share-usage-data")
                            : getConfig().isEnabledByDefault();
                }
            };
        }
        return analytics;
    }

    /** Reads the account again from the sign-in service (AccountRequest): who is signed in now. */
    public void refreshAccount() {
        // Each call replaces the held account with a new request.
        account = new AccountRequest(this);
    }

    /** The account as it was last refreshed. */
    public AccountRequest getAccount() {
        if (account == null) {
            refreshAccount();
        }
        return account;
    }

    public SystemBarInsets getSystemBarInsets() {
        return systemBarInsets;
    }

    public ControllerHandle createControllerHandle(Activity activity, int id) {
        // Makes a new handle on every call, without caching it.
        return new ControllerHandle(activity, id);
    }

    public PlayerConfig getPlayerConfig() {
        if (playerConfig == null) {
            playerConfig = new PlayerConfig();
        }
        return playerConfig;
    }
}
