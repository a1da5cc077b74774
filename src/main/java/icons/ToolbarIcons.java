/*
 * Gathers the drawable resource ids of the viewer's bar icons as constants.
 */
package icons;

import app.main.R;

/**
 * Icons of the book viewer's bars.
 */
public abstract class ToolbarIcons {
    public static final int NOTE = R.drawable.ic_notes;
    public static final int INFO = R.drawable.ic_info;
    public static final int CLOSE = R.drawable.ic_close;
}
