package app.cache;

import app.model2.Catalog;
import app.verse.VerseList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Text kept from earlier loads (e.g. chapters fetched from an online Bible), by key.
 */
public class ContentCache extends HashMap<String, String> {

    private final Catalog catalog = new Catalog();
    private final List<VerseList> screens = new ArrayList<>();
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

    public VerseList findVerseList(String id) {
        for (VerseList screen : screens) {
            if (screen.getId().equals(id)) {
                return screen;
            }
        }
        return null;
    }
}
