/*
 * A list of share items: both add methods build a ShareMenuItem and append it, so items show in
 * the order they were added.
 */
package app.menu;

import java.util.ArrayList;

import playlistListener.ShareMenuItem;

/** The items of a popup menu (share, copy, text on image, audio options ...), in display order. */
public class ShareMenu extends ArrayList<ShareMenuItem> {

    /** Adds an item: its id goes back to the menu's listener when it is tapped. */
    public void addItem(int itemId, int iconId, String label) {
        add(new ShareMenuItem(itemId, iconId, label));
    }

    /**
     * Delegates to addItem, so both names append the same way.
     */
    public void add(int itemId, int iconId, String label) {
        addItem(itemId, iconId, label);
    }
}
