package common;

import app.main.R;

/**
 * Icons shared by several screens.
 */
public abstract class CommonIcons {
    /** The highlight icon, as in the drawer's highlights item. */
    public static final int HIGHLIGHT = R.drawable.ic_highlights;
}
