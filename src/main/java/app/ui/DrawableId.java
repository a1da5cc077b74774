/*
 * Gives the screens the drawable resource ids under fixed names. The fields are static but not
 * final, so each read takes the current value.
 */
package app.ui;

import app.main.R;

/** Drawables that the screens set in code. */
public final class DrawableId {
    public static int COPY = R.drawable.ic_copy;
    /**
     * ICON_VIDEO and VIDEO name the same drawable, as do closeIcon and ic_close, and SHARE and
     * shareIcon.
     */
    public static int ICON_VIDEO = R.drawable.ic_video;
    public static int INFO = R.drawable.ic_info;
    public static int SEARCH = R.drawable.ic_search;
    public static int SHARE = R.drawable.ic_share;
    public static int VIDEO = R.drawable.ic_video;
    public static int closeIcon = R.drawable.ic_close;
    public static int ic_close = R.drawable.ic_close;
    public static int ic_font = R.drawable.ic_font;
    public static int ic_line_spacing = R.drawable.ic_line_spacing;
    public static int ic_text_size = R.drawable.ic_text_size;
    public static int menuIcon = R.drawable.ic_menu;
    public static int shareIcon = R.drawable.ic_share;
    public static int shareIconTintable = R.drawable.ic_share_tintable;
    public static int toggleIcon = R.drawable.ic_toggle;

    /**
     * The private constructor means no instances are made; only the static fields are used.
     */
    private DrawableId() {
    }
}
