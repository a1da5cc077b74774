/*
 * Supplies built-in default values for app, reference and EPUB table-of-contents settings, and
 * writes them into a Catalog of features. Rows in the app and reference tables hold a kind code, a
 * key and a value. A row is used for RAB projects when its code contains R, and for every other
 * project kind when it contains S. So SR serves both kinds, while S- or -R serves only one. Keys
 * such as history or annotation-notes have both an S- row and an -R row, giving each kind its own
 * value. Initial and reference defaults go in through addFeature, while a reset goes through
 * setFeature.
 */
package app.theme;

import app.builder.ProjectKind;
import app.model2.AccessMethod;
import app.model2.Catalog;
import app.model2.PlayButtonSize;
import app.model2.PlayButtonStyle;
import app.model2.UpdatePolicy;
import app.storage.StorageLocation;

/**
 * Only static members are declared, and being abstract the class cannot be created with new. Row
 * values taken from enum keys, such as storage locations or the play button style, are read once
 * when this class is initialized.
 */
public abstract class SettingsDefaults {

    // Each row: project kinds it applies to (S = non-RAB, R = RAB), setting key, default value
    private static final String[][] appDefaults = new String[][]{
            {"SR", "app-layout-direction", "ltr"},
            {"SR", "search", "true"},
            {"SR", "search-input-buttons", "true"},
            {"SR", "search-whole-words-show", "true"},
            {"SR", "search-whole-words-default", "true"},
            {"SR", "search-accents-show", "false"},
            {"SR", "search-accents-default", "false"},
            {"SR", "search-accents-to-remove", "\\u0300 \\u0301 \\u0302 \u00E1>a \u00E0>a \u00E8>e \u00E9>e"},
            {"SR", "start-at-reference", ""},
            {"SR", "start-at-reference-always", "false"},
            {"SR", "splash-screen", "false"},
            {"SR", "splash-screen-duration", "800"},
            {"SR", "splash-screen-ios", "false"},
            {"SR", "splash-screen-duration-ios", "800"},
            {"S-", "annotation-bookmarks", "true"},
            {"S-", "annotation-notes", "true"},
            {"S-", "annotation-highlights", "true"},
            {"S-", "annotation-share", "true"},
            {"S-", "annotation-share-email", ""},
            {"S-", "annotation-share-subject", ""},
            {"S-", "annotation-max-select", "20"},
            {"-R", "annotation-bookmarks", "false"},
            {"-R", "annotation-notes", "false"},
            {"-R", "annotation-highlights", "false"},
            {"-R", "annotation-share", "false"},
            {"S-", "history", "true"},
            {"-R", "history", "false"},
            {"SR", "book-select", "list"},
            {"SR", "book-group-titles", "true"},
            {"S-", "book-show-glossary", "true"},
            {"SR", "book-swipe-between-books", "true"},
            {"SR", "pinch-zoom", "true"},
            {"SR", "text-size-min", "10"},
            {"SR", "text-size-max", "60"},
            {"SR", "full-screen-double-tap", "true"},
            {"SR", "text-font-size-slider", "true"},
            {"SR", "text-line-height-slider", "true"},
            {"SR", "audio-allow-turn-on-off", "true"},
            {"SR", "audio-turn-on-at-startup", "false"},
            {"SR", "audio-phrase-end-chars", ". ? ! : ; ,"},
            {"SR", "audio-goto-next-chapter", "true"},
            {"SR", "audio-goto-next-book", "false"},
            {"SR", "audio-pause-on-phone-call", "true"},
            {"SR", "audio-search-all", "true"},
            {"SR", "audio-storage-location", StorageLocation.MEDIA_STORE.getKey()},
            {"SR", "audio-storage-location-webm", StorageLocation.APP_SPECIFIC.getKey()},
            {"SR", "audio-no-media-file", "false"},
            {"SR", "audio-seekbar-style", AudioSeekbarStyle.SHOW_IF_NO_TIMING_INFO.getKey()},
            {"SR", "audio-highlight-phrase", "true"},
            {"SR", "audio-speed", "1.0"},
            {"SR", "audio-access-method", AccessMethod.DOWNLOAD.getKey()},
            {"SR", "audio-download-mode", UpdatePolicy.ALWAYS_PROMPT.getValue()},
            {"SR", "audio-play-button-size", PlayButtonSize.NORMAL.getKey()},
            {"SR", "audio-play-button-style", PlayButtonStyle.ARROW.getKey()},
            {"SR", "audio-repeat-mode-button", "true"},
            {"SR", "audio-repeat-mode-hint", "true"},
            {"SR", "audio-sleep-timer-button", "true"},
            {"SR", "audio-repeat-selection-button", "true"},
            {"SR", "audio-repeat-selection-wait-time", "2000"},
            {"SR", "audio-download-manager", "true"},
            {"S-", "text-select-play-audio", "true"},
            {"-R", "text-select-play-audio", "false"},
            {"SR", "video-allow-fullscreen", "true"},
            {"SR", "video-show-titles", "true"},
            {"SR", "video-full-screen-width", "true"},
            {"SR", "video-youtube-related-same-channel", "true"},
            {"SR", "video-access-method", AccessMethod.STREAM.getKey()},
            {"SR", "video-storage-location", StorageLocation.APP_SPECIFIC.getKey()},
            {"S-", "show-chapter-numbers", "true"},
            {"S-", "show-verse-numbers", "true"},
            {"S-", "chapter-number-format", "drop-cap"},
            {"SR", "verse-layout", "paragraphs"},
            {"S-", "wj-enabled", "false"},
            {"SR", "show-red-letters", "true"},
            {"SR", "show-glossary-words", "true"},
            {"SR", "show-illustrations", "false"},
            {"SR", "zoom-illustrations", "true"},
            {"SR", "resize-illustrations", "true"},
            {"SR", "resize-illustrations-width", "480"},
            {"SR", "backgrounds-crop", "true"},
            {"SR", "backgrounds-resize", "true"},
            {"SR", "backgrounds-resize-width", "1080"},
            {"S-", "scripture-refs-display", "popup"},
            {"S-", "scripture-refs-display-from-popup", "popup"},
            {"SR", "show-chapter-number-on-app-bar", "true"},
            {"SR", "show-chapter-selector", "true"},
            {"S-", "show-chapter-selector-after-book", "true"},
            {"S-", "show-verse-selector", "true"},
            {"SR", "display-images-in-bible-text", "normal"},
            {"SR", "display-videos-in-bible-text", "normal"},
            {"S-", "show-single-border-two-panes", "true"},
            {"-R", "show-chapter-numbers", "false"},
            {"-R", "show-verse-numbers", "false"},
            {"-R", "chapter-number-format", "none"},
            {"-R", "show-chapter-selector-after-book", "false"},
            {"-R", "show-verse-selector", "false"},
            {"S-", "hide-empty-verses", "true"},
            {"SR", "hide-empty-chapters", "true"},
            {"S-", "hide-verse-number-1", "true"},
            {"S-", "verse-of-the-day", "false"},
            {"S-", "verse-of-the-day-default", "false"},
            {"S-", "verse-of-the-day-time", "12:00"},
            {"S-", "verse-of-the-day-christmas-date", "default"},
            {"S-", "verse-of-the-day-easter-date", "western"},
            {"S-", "verse-of-the-day-book-collection", ""},
            {"S-", "verse-of-the-day-style", "default"},
            {"SR", "daily-reminder", "false"},
            {"SR", "daily-reminder-default", "false"},
            {"SR", "daily-reminder-time", "07:30"},
            {"S-", "text-on-image", "false"},
            {"S-", "text-on-image-video", "false"},
            {"S-", "text-on-image-watermark-width", "20"},
            {"S-", "text-on-image-watermark-margin", "1"},
            {"S-", "text-on-image-watermark-position", "bottom-right"},
            {"S-", "layout-config-change-nav-drawer-menu", "true"},
            {"S-", "layout-config-change-toolbar-button", "true"},
            {"S-", "layout-config-change-viewer-button", "true"},
            {"S-", "layout-config-first-launch", "false"},
            {"SR", "security-prevent-screenshots", "false"},
            {"SR", "settings-app-layout-direction", "false"},
            {"SR", "settings-book-selection", "true"},
            {"SR", "settings-interface-language", "true"},
            {"S-", "settings-red-letters", "false"},
            {"SR", "settings-daily-reminder", "false"},
            {"SR", "settings-daily-reminder-time", "false"},
            {"S-", "settings-verse-of-the-day", "false"},
            {"S-", "settings-verse-of-the-day-time", "false"},
            {"S-", "settings-verse-of-the-day-book-collection", "false"},
            {"SR", "settings-display-images-in-bible-text", "true"},
            {"SR", "settings-display-videos-in-bible-text", "true"},
            {"SR", "settings-show-border", "true"},
            {"S-", "settings-verse-numbers", "true"},
            {"S-", "settings-verse-layout", "true"},
            {"S-", "settings-verse-selection", "true"},
            {"S-", "settings-glossary-links", "true"},
            {"SR", "settings-audio-highlight-phrase", "true"},
            {"SR", "settings-audio-speed", "true"},
            {"SR", "settings-audio-download-mode", "true"},
            {"SR", "settings-audio-access-method", "true"},
            {"SR", "settings-video-access-method", "true"},
            {"SR", "settings-keep-screen-on", "true"},
            {"SR", "settings-share-usage-data", "true"},
            {"SR", "share-app-link", "false"},
            {"SR", "share-download-app-link", "false"},
            {"SR", "share-download-app-link-url", ""},
            {"SR", "share-apk-file", "true"},
            {"SR", "settings-resize-keyboard", "true"},
            {"S-", "user-accounts", "false"},
            {"S-", "user-account-data-deletion-url", ""},
    };

    /**
     * These rows have just two columns, key then value, with no kind code. applyEpubTocDefaults
     * reads index 0 as the key and 1 as the value, so adding a kind column here would shift both.
     */
    private static final String[][] epubTocDefaults = new String[][]{
            {"epub-toc-book-names", "true"},
            {"epub-toc-chapter-numbers", "false"},
            {"epub-toc-section-headings", "false"},
            {"epub-toc-section-heading-references", "false"},
            {"epub-chapter-index", "false"},
    };

    /**
     * Defaults for references, footnotes, cross-references, numerals and book-collection
     * permissions, in the same kind, key, value layout as the app table. The chapter range
     * separator is an em dash written as a Unicode escape.
     */
    private static final String[][] referenceDefaults = new String[][]{
            {"SR", "show-scripture-refs", "true"},
            {"SR", "ref-chapter-verse-separator", ":"},
            {"SR", "ref-verse-range-separator", "-"},
            {"SR", "ref-verse-list-separator", ","},
            {"SR", "ref-chapter-range-separator", "\u2014"},
            {"SR", "ref-chapter-list-separator", ";"},
            {"SR", "ref-extra-material", ""},
            {"S-", "ref-parse-introductions", "false"},
            {"S-", "ref-parse-glossary", "false"},
            {"SR", "show-footnotes", "true"},
            {"SR", "footnote-caller-type", "default"},
            {"SR", "footnote-caller-symbol", ""},
            {"SR", "footnote-caller-no-caller-to-auto", "true"},
            {"SR", "show-cross-refs", "true"},
            {"SR", "crossref-caller-type", "default"},
            {"SR", "crossref-caller-symbol", ""},
            {"SR", "crossref-caller-no-caller-to-auto", "true"},
            {"SR", "numerals-type", "default"},
            {"SR", "bc-allow-copy-text", "true"},
            {"SR", "bc-allow-long-press-select", "true"},
            {"SR", "bc-allow-share-text", "true"},
            {"S-", "bc-allow-text-on-image", "true"},
            {"S-", "bc-allow-text-on-image-edit-text", "true"},
            {"S-", "bc-allow-verse-of-the-day", "true"},
            {"SR", "bc-allow-share-audio", "false"},
            {"SR", "bc-allow-share-video", "false"},
            {"SR", "bc-layout-allow-single-pane", "true"},
            {"S-", "bc-layout-allow-two-pane", "true"},
            {"S-", "bc-layout-allow-verse-by-verse", "true"},
            {"SR", "bc-layout-selector-single-pane", "true"},
            {"S-", "bc-layout-selector-two-pane-1", "true"},
            {"S-", "bc-layout-selector-two-pane-2", "true"},
            {"S-", "bc-layout-selector-verse-by-verse-1", "true"},
            {"S-", "bc-layout-selector-verse-by-verse-2", "true"},
            {"SR", "bc-layout-restricted", "false"},
            {"S-", "study-bible-explanatory-text-box", "false"},
            {"S-", "study-bible-explanatory-text-collapsible", "false"},
            {"S-", "study-bible-sidebars-collapsible", "true"},
            {"S-", "study-bible-footnote-keyword-links", "true"},
    };

    /**
     * Adds every reference default matching the project kind, in table order, always through
     * addFeature. A RAB project draws the 24 SR rows, while any other kind draws all 39 rows,
     * including the 15 S- rows such as ref-parse-introductions false.
     */
    public static void applyReferenceDefaults(ProjectKind kind, Catalog settings) {
        // Any kind other than RAB, including a null kind, takes the S rows.
        boolean rab = kind == ProjectKind.RAB;
        for (String[] defaultSetting : referenceDefaults) {
            String scopeKind = defaultSetting[0];
            // && binds tighter than ||, so this reads as (rab and the code has R) or (not rab and
            // the code has S). The '-' in a code never matches either letter.
            if (rab && scopeKind.contains("R") || !rab && scopeKind.contains("S")) {
                settings.addFeature(defaultSetting[1], defaultSetting[2]);
            }
        }
    }

    /**
     * Returns a new Catalog holding only the reference defaults for the kind, with no app or EPUB
     * defaults.
     */
    public static Catalog createReferenceDefaults(ProjectKind kind) {
        Catalog defaults = new Catalog();
        applyReferenceDefaults(kind, defaults);
        return defaults;
    }

    /**
     * Adds all five EPUB table-of-contents defaults through addFeature, with no project kind
     * check.
     */
    public static void applyEpubTocDefaults(Catalog epubTocSettings) {
        for (String[] defaultSetting : epubTocDefaults) {
            epubTocSettings.addFeature(defaultSetting[0], defaultSetting[1]);
        }
    }

    /**
     * Shared by initial load and reset. It walks appDefaults in table order, and for each row
     * matching the kind calls setFeature when reset is true and addFeature otherwise. For example,
     * resetting a RAB project writes the -R row history false with setFeature and skips the S- row
     * history true.
     */
    private static void applyDefaults(ProjectKind kind, Catalog settings, boolean reset) {
        boolean rab = kind == ProjectKind.RAB;
        for (String[] defaultSetting : appDefaults) {
            String scopeKind = defaultSetting[0];
            // Same kind test as applyReferenceDefaults: a null kind counts as non-RAB.
            if (rab && scopeKind.contains("R") || !rab && scopeKind.contains("S")) {
                // How a row meets a value already in the catalog depends on which Catalog method
                // runs here.
                if (reset)
                    settings.setFeature(defaultSetting[1], defaultSetting[2]);
                else
                    settings.addFeature(defaultSetting[1], defaultSetting[2]);
            }
        }
    }

    /**
     * Uses the project kind stored on appSettings and takes the non-reset path, so rows go in
     * through addFeature.
     */
    public static void applyInitialDefaults(AppSettings appSettings) {
        Catalog settings = appSettings.getFeatures();
        ProjectKind kind = appSettings.getProjectKind();
        applyDefaults(kind, settings, false);
    }

    /**
     * Takes the kind as an argument rather than reading it from appSettings, so features can be
     * reset to another kind's defaults. Every matching row is written with setFeature. Keys absent
     * from the table are not touched by this loop.
     */
    public static void resetDefaults(AppSettings appSettings, ProjectKind kind) {
        Catalog settings = appSettings.getFeatures();
        applyDefaults(kind, settings, true);
    }
}
