/*
 * Adds to AppSettings the state of a running reader: the layout, repeat mode, panes, links and
 * notifications, plus the main screen's text sizes, line height and flags. Unset values fall back:
 * the layout to the default layout, the font sizes to the session text size, and the line height
 * to the one read from the body style or to 150. Feature checks read the config through isEnabled
 * or getBoolean, while library contents come from getFlag. The colour theme is kept as the session
 * locale and checked by applyColorTheme.
 */
package app.theme;

import app.booklist.DataSource;
import app.builder.ProjectKind;
import app.colors.ColorScheme;
import app.config.LinkConfig;
import app.deeplink.DeepLinkConfig;
import app.model2.SettingsStore;
import app.model2.TrackingConfig;
import app.playback.RepeatMode;

/**
 * The settings of the reader app: the app settings, plus the layout being shown, the panes,
 * share links, push notifications and the audio repeat mode. What the loaded library holds
 * ("has-scripture-text", "has-verse-numbers", "has-audio" ...) is kept as flags.
 */
public class ReaderSettings extends AppSettings {

    /**
     * Null until setLayoutMode is called; setting null again restores the default.
     */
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
        // getLayoutSettings is read on each call, so a changed default layout shows through until
        // a mode is chosen.
        return layoutMode != null ? layoutMode : getLayoutSettings().getDefaultLayout();
    }

    public void setLayoutMode(DataSource layoutMode) {
        this.layoutMode = layoutMode;
    }

    public boolean isOptionEnabled(String key) {
        return getBoolean(key);
    }

    /**
     * Reads the library flags through getFlag rather than the config, so it reports what was
     * loaded, not what the definition enables.
     */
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

    /** The background colour of the contents in the colour theme in use ("" when none is set). */
    public String getThemeColorValue() {
        // Read from the body.contents style rule, not from the colour scheme.
        return getStyleProperty("body.contents", "background-color");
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

    // ----- the main screen's settings (MainActivity) -----

    private int contentsFontSize = 0;
    /**
     * As with contentsFontSize, a size or height of 0 or less means unset and makes its getter
     * fall back.
     */
    private int feedFontSize = 0;
    private int lineHeight = 0;
    private int defaultLineHeight = 0;
    private boolean openedFromLink = false;
    private boolean quizAudio = true;
    private long downloadId = -1L;
    private final DeepLinkConfig deepLinks = new DeepLinkConfig();
    private final java.util.ArrayList navigationItems = new java.util.ArrayList();
    private final java.util.ArrayList extraMenuItems = new java.util.ArrayList();

    /** The text size of the contents screens; the text size until one is set. */
    public int getContentsFontSize() {
        // With no size set and a text size of 18, both getContentsFontSize and getFeedFontSize
        // give 18; setting 0 again restores that fallback.
        return contentsFontSize > 0 ? contentsFontSize : getFontSize();
    }

    public void setContentsFontSize(int size) {
        this.contentsFontSize = size;
    }

    /** The text size of the feed screens; the text size until one is set. */
    public int getFeedFontSize() {
        return feedFontSize > 0 ? feedFontSize : getFontSize();
    }

    public void setFeedFontSize(int size) {
        this.feedFontSize = size;
    }

    /** The line height in percent the app definition gives ("line-height" of the body style, else 150). */
    public int getDefaultLineHeight() {
        // Gives 150 until readDefaultLineHeight finds a positive value.
        return defaultLineHeight > 0 ? defaultLineHeight : 150;
    }

    /** Keeps the definition's line height, read before the pages write the one in use into the body style. */
    public void readDefaultLineHeight() {
        String value = getStyleProperty("body", "line-height");
        // The percent sign is dropped before parsing, so "140%" becomes 140. A missing property
        // gives 0, which leaves the 150 default in force.
        defaultLineHeight = value != null ? app.util.StringUtils.parseInt(value.replace("%", "").trim(), 0) : 0;
    }

    public int getLineHeight() {
        return lineHeight > 0 ? lineHeight : getDefaultLineHeight();
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        // The chapter pages read it as the session's spacing
        setSpacing(lineHeight);
    }

    public boolean isFeatureOn(String key) {
        return isEnabled(key);
    }

    /** The text appearance panel is offered when one of its sliders is. */
    public boolean isTextAppearanceEnabled() {
        return isEnabled("text-font-size-slider") || isEnabled("text-line-height-slider");
    }

    /** History and annotations are kept unless the app definition turns "user-data" off. */
    public boolean isUserDataEnabled() {
        // When "user-data" is absent this is true; when it is present, its enabled state decides,
        // so only a present but not enabled entry turns history and annotations off.
        return !getFeatures().has("user-data") || isEnabled("user-data");
    }

    public boolean hasOnboarding() {
        return isEnabled("onboarding");
    }

    public boolean usesNotifications() {
        // Either reminder feature alone is enough.
        return isEnabled("daily-reminder") || isEnabled("verse-of-the-day");
    }

    public boolean isOpenedFromLink() {
        return openedFromLink;
    }

    public void setOpenedFromLink(boolean openedFromLink) {
        this.openedFromLink = openedFromLink;
    }

    public boolean isQuizAudio() {
        return quizAudio;
    }

    public void setQuizAudio(boolean quizAudio) {
        this.quizAudio = quizAudio;
    }

    /** The quiz sounds play unless the toolbar's audio button on a quiz turned them off (setQuizAudio). */
    @Override
    public boolean isQuizAudioEnabled() {
        // Both must hold, the session's own setting and quizAudio, which starts true, so either
        // one can silence the quiz sounds.
        return super.isQuizAudioEnabled() && isQuizAudio();
    }

    /** The id of the download the download manager runs for the app; -1 for none. */
    public long getDownloadId() {
        return downloadId;
    }

    public void setDownloadId(long downloadId) {
        this.downloadId = downloadId;
    }

    public DeepLinkConfig getDeepLinks() {
        return deepLinks;
    }

    /** The drawer items (app.menu.MenuItemDef) of the app definition, in order. */
    public java.util.ArrayList getNavigationItems() {
        return navigationItems;
    }

    /** Further drawer items (app.menu.MenuItemDef) of the app definition. */
    public java.util.ArrayList getExtraMenuItems() {
        return extraMenuItems;
    }

    public void setColorTheme(String theme) {
        // The colour theme is stored as the session locale, which is where AppSettings keeps the
        // current colour theme.
        setLocale(theme);
    }

    /** A colour theme the app does not define falls back to "Normal". */
    public void applyColorTheme() {
        // A theme counts as undefined only when both its BackgroundColor and its PrimaryColor are
        // empty; a theme with either one set is kept. For example, "Sepia" with neither colour set
        // switches to "Normal".
        if (getThemeSettings().getColor("BackgroundColor", getColorTheme()).length() == 0
                && getThemeSettings().getColor("PrimaryColor", getColorTheme()).length() == 0) {
            setColorTheme("Normal");
        }
    }
}
