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
}
