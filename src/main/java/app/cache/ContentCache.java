/*
 * Holds the contents screens, the catalog of their settings and one VerseEntry per quoted
 * reference. As a map of strings it also keeps loaded text by key. fetch makes verse entries on
 * first use and reuses them, so every caller of one reference shares an entry whose text can be
 * filled once. The start mode and navigation style are read from the catalog on each call. The
 * main menu is the first screen of the list.
 */
package app.cache;

import app.model2.Catalog;
import app.verse.VerseList;
import app.contents.ContentsNavigation;
import app.contents.ContentsStartMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Text kept from earlier loads (e.g. chapters fetched from an online Bible), by key.
 */
public class ContentCache extends HashMap<String, String> {

    private final Catalog catalog = new Catalog();
    private final List<VerseList> screens = new ArrayList<>();
    /**
     * One entry per reference key, so text set on an entry is seen by every later fetch of that
     * key.
     */
    private final HashMap<String, VerseEntry> verses = new HashMap<>();

    /** True when the app has contents screens (or kept text). */
    public boolean hasContent() {
        return !screens.isEmpty() || !isEmpty();
    }

    /** The settings of the contents screens ("show-titles", "show-subtitles", "show-references"). */
    public Catalog getCatalog() {
        return catalog;
    }

    /** The contents screens of the app. */
    public List<VerseList> getScreens() {
        return screens;
    }

    /** The entry of the verse a contents item quotes (key = its reference), made on first use. */
    public VerseEntry fetch(String key) {
        // A null or empty key gets no entry, and nothing is stored for it.
        if (key == null || key.isEmpty()) {
            return null;
        }
        VerseEntry entry = verses.get(key);
        if (entry == null) {
            entry = new VerseEntry(key);
            verses.put(key, entry);
        }
        return entry;
    }

    /** The first contents screen: the one the app opens. */
    public VerseList getMainMenu() {
        return screens.isEmpty() ? null : screens.get(0);
    }

    /** The screen's title in the language; the app's name when it has none. */
    public String getTitle(VerseList menu, String language, String appName) {
        String title = menu != null ? menu.getTitleEntry().getText(language) : null;
        // An empty title counts as none, so "" falls back to appName, as a null menu does.
        return title != null && !title.isEmpty() ? title : appName;
    }

    /** Setting "start-mode": "go-to-previous-reference" reopens the last passage at start. */
    public ContentsStartMode getStartMode() {
        // Any other value, or no value, gives SHOW_CONTENTS.
        return "go-to-previous-reference".equals(catalog.getString("start-mode"))
                ? ContentsStartMode.GO_TO_PREVIOUS_REFERENCE : ContentsStartMode.SHOW_CONTENTS;
    }

    /** Setting "navigation": "up-navigation" goes back to the contents with the up arrow. */
    public ContentsNavigation getNavigation() {
        // Any other value, or no value, gives DRAWER_NAVIGATION.
        return "up-navigation".equals(catalog.getString("navigation"))
                ? ContentsNavigation.UP_NAVIGATION : ContentsNavigation.DRAWER_NAVIGATION;
    }

    public VerseList findVerseList(String id) {
        for (VerseList screen : screens) {
            // The first screen with an equal id wins. When none matches, the result is null.
            if (screen.getId().equals(id)) {
                return screen;
            }
        }
        return null;
    }
}
