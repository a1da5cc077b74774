/*
 * Navigation entry model: a section fixed at construction, plus per-language titles, an IconSet
 * and a Target whose reference is set later through setReference.
 */
package playlist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model2.Artwork;
import app.navigation.PlaylistSection;

/**
 * One item of the bottom (or side) navigation: the section it opens, its title per language, its
 * icons by size and the target it points at within the section.
 */
public class PlaylistEntry {
    private final PlaylistSection section;
    private final Map<String, String> titles = new HashMap<>();
    private final IconSet icons = new IconSet();
    private final Target target = new Target();

    public PlaylistEntry(PlaylistSection section) {
        this.section = section;
    }

    public PlaylistSection getSection() {
        return section;
    }

    /**
     * A second title for the same language replaces the first.
     */
    public void setTitle(String language, String title) {
        titles.put(language, title);
    }

    /** The title in the language, else the first title given, else "". */
    public String getTitle(String language) {
        String title = titles.get(language);
        if (title == null && !titles.isEmpty()) {
            title = titles.values().iterator().next();
        }
        // Never returns null, so a missing title shows as empty text.
        return title != null ? title : "";
    }

    public boolean hasIcon() {
        return !icons.isEmpty();
    }

    public IconSet getIcons() {
        return icons;
    }

    public Target getTarget() {
        return target;
    }

    /** The icons of an entry, each drawn for one size. */
    public static class IconSet {
        /**
         * sizes and artworks are parallel lists: entry i of sizes holds the width and height of
         * artwork i.
         */
        private final List<int[]> sizes = new ArrayList<>();
        private final List<Artwork> artworks = new ArrayList<>();

        public boolean isEmpty() {
            return artworks.isEmpty();
        }

        /** The icon drawn at exactly this size, or null. */
        public Artwork getIcon(int width, int height) {
            // A linear scan for an exact width and height, with no nearest-size fallback. Asking
            // for 48 by 48 when only 96 by 96 exists gives null, and among duplicate sizes the
            // first wins.
            for (int i = 0; i < sizes.size(); i++) {
                if (sizes.get(i)[0] == width && sizes.get(i)[1] == height) {
                    return artworks.get(i);
                }
            }
            return null;
        }

        /** The first icon given, or null. */
        public Artwork getDefaultIcon() {
            return artworks.isEmpty() ? null : artworks.get(0);
        }
    }

    /** Where in its section an entry leads: a reference (e.g. a book or plan id), or none. */
    public static class Target {
        private String reference;

        public boolean hasReference() {
            // Null and "" both count as no reference.
            return reference != null && !reference.isEmpty();
        }

        public String getReference() {
            return reference;
        }

        public void setReference(String reference) {
            this.reference = reference;
        }
    }
}
