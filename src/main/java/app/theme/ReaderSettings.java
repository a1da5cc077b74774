package app.theme;

import app.booklist.DataSource;
import app.builder.ProjectKind;
import app.colors.ColorScheme;
import app.config.LinkConfig;
import app.model2.SettingsStore;
import app.model2.TrackingConfig;
import app.playback.RepeatMode;

/**
 * The settings of the reader app: the app settings, plus the layout being shown, the panes,
 * share links, push notifications and the audio repeat mode. What the loaded library holds
 * ("has-scripture-text", "has-verse-numbers", "has-audio" ...) is kept as flags.
 */
public class ReaderSettings extends AppSettings {

    private DataSource layoutMode;
    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
    private final PaneList panes = new PaneList();
    private final LinkConfig linkConfig = new LinkConfig();
    private final TrackingConfig pushNotifications = new TrackingConfig();

    public ReaderSettings(ProjectKind kind) {
        super(kind);
    }

    /** The layout being shown, the app's default layout until one is chosen. */
    public DataSource getLayoutMode() {
        return layoutMode != null ? layoutMode : getLayoutSettings().getDefaultLayout();
    }

    public void setLayoutMode(DataSource layoutMode) {
        this.layoutMode = layoutMode;
    }

    public boolean isOptionEnabled(String key) {
        return getBoolean(key);
    }

    public boolean hasFlag(String name) {
        return getFlag(name);
    }

    public boolean hasScriptureText() {
        return hasFlag("has-scripture-text");
    }

    public boolean hasImages() {
        return hasFlag("has-images");
    }

    /** A border around the text is offered when the app definition sets "show-border". */
    public boolean isBorderAvailable() {
        return getBoolean("show-border");
    }

    /** The reader's own choices (repeat mode, border, tab index ...), kept on the device. */
    public SettingsStore getUserPreferences() {
        return getLocalSettings();
    }

    public ColorScheme getColorSchemes() {
        return getColorScheme();
    }

    public PaneList getPanes() {
        return panes;
    }

    public LinkConfig getLinkConfig() {
        return linkConfig;
    }

    public TrackingConfig getPushNotifications() {
        return pushNotifications;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
    }
}
