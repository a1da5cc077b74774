/*
 * Gives the screens the layout resource ids under fixed names. The account_ fields keep the
 * resource names. fragmentPin, fragmentShare and imageViewer map to fragment_pin, fragment_share
 * and image_viewer.
 */
package app.ui;

import app.main.R;

/** Layouts that the screens inflate. */
public final class LayoutId {
    public static int account_change_email = R.layout.account_change_email;
    public static int account_change_password = R.layout.account_change_password;
    public static int account_delete = R.layout.account_delete;
    public static int account_edit_profile = R.layout.account_edit_profile;
    public static int account_home = R.layout.account_home;
    public static int account_sign_in = R.layout.account_sign_in;
    public static int account_sign_up = R.layout.account_sign_up;
    public static int fragmentPin = R.layout.fragment_pin;
    public static int fragmentShare = R.layout.fragment_share;
    public static int imageViewer = R.layout.image_viewer;
    public static int popup_options = R.layout.popup_options;

    /**
     * The private constructor means no instances are made.
     */
    private LayoutId() {
    }
}
