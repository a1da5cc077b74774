/*
 * Keeps an ordered list of opened references that loads itself from one preferences string at
 * construction. The list rejects a reference equal to the last one and trims itself to the newest
 * hundred. It writes back to the preferences only when save is called, and clear empties it and
 * saves at once.
 */
package app.history;

import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import app.publication.Reference;

/**
 * The passages the reader opened, most recent last, kept in the preferences ("history", one
 * reference a line).
 */
public class ReadingHistory {
    private static final String KEY = "history";
    private static final int MAX_SIZE = 100;

    private final SharedPreferences preferences;
    /**
     * Every addition goes through this override, including the ones made while loading, so the two
     * rules below hold for the whole list.
     */
    private final List<Reference> recent = new ArrayList<Reference>() {
        @Override
        public boolean add(Reference reference) {
            // References are compared by their formatted text, and only a repeat of the last entry
            // is dropped, so A, B, A is kept whole.
            if (!isEmpty() && get(size() - 1).format().equals(reference.format())) {
                return false;
            }
            super.add(reference);
            // With 100 entries already held, the 101st pushes out the oldest at index 0.
            if (size() > MAX_SIZE) {
                remove(0);
            }
            return true;
        }
    };

    public ReadingHistory(SharedPreferences preferences) {
        this.preferences = preferences;
        String saved = preferences.getString(KEY, "");
        // An unset key gives "", which splits to one empty line that the length test skips; the
        // trailing newline written by save is skipped the same way.
        for (String line : saved.split("\n")) {
            if (line.length() > 0) {
                recent.add(new Reference(line));
            }
        }
    }

    /**
     * The live list: changes made through it follow the same rules but reach the preferences only
     * at the next save.
     */
    public List<Reference> getRecent() {
        return recent;
    }

    public void save() {
        StringBuilder sb = new StringBuilder();
        for (Reference reference : recent) {
            sb.append(reference.format()).append('\n');
        }
        preferences.edit().putString(KEY, sb.toString()).apply();
    }

    public void clear() {
        recent.clear();
        save();
    }
}
