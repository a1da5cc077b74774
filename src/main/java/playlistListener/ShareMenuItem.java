/*
 * Holds the three values of a popup menu entry, all fixed at construction: an int id to tell the
 * picked item apart, a drawable resource id for its icon, and its label text.
 */
package playlistListener;

/** One item of a popup menu: its id, its icon (a drawable resource) and its label. */
public class ShareMenuItem {
    private final int itemId;
    private final int iconId;
    private final String label;

    public ShareMenuItem(int itemId, int iconId, String label) {
        this.itemId = itemId;
        this.iconId = iconId;
        this.label = label;
    }

    public int getItemId() {
        return itemId;
    }

    public int getIconId() {
        return iconId;
    }

    public String getLabel() {
        return label;
    }
}
