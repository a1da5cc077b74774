/*
 * The bar's entries as an ordered list of PlaylistEntry. The bar counts as enabled exactly when
 * the list has entries. isSectionEnabled scans for an entry that matches both a section and a
 * reference.
 */
package app.navigation;

import playlist.PlaylistEntry;

import java.util.ArrayList;

/**
 * The entries of the bottom navigation bar (AppSession.getNavigationEntries()), in the order
 * the bar shows them.
 */
public class NavigationEntries extends ArrayList<PlaylistEntry> {

    /** The bar has entries to show. */
    public boolean isEnabled() {
        return !isEmpty();
    }

    /** An entry of the bar opens the section at this reference (a contents screen id). */
    public boolean isSectionEnabled(PlaylistSection section, String reference) {
        for (PlaylistEntry entry : this) {
            // The section is compared by identity, which is exact for enum constants. hasReference
            // is checked first, so getReference is read only for targets that have one.
            if (entry.getSection() == section && entry.getTarget().hasReference()
                    && entry.getTarget().getReference().equals(reference)) {
                return true;
            }
        }
        return false;
    }
}
