/*
 * Gives the screens the view ids under fixed names. Each field uses its resource name, so a rename
 * in a layout means changing both the resource and this field. The fields are static and not
 * final, so their values are read at use.
 */
package app.ui;

import app.main.R;

/** Ids of the views that the screens look up in their layouts. */
public final class NavIds {
    /**
     * Buttons of the account screens, one for each account action.
     */
    public static int change_password_button = R.id.change_password_button;
    public static int change_password_submit_button = R.id.change_password_submit_button;
    public static int change_profile_button = R.id.change_profile_button;
    public static int closeButton = R.id.closeButton;
    /**
     * Input ids come in pairs with a layout id of the same stem, e.g. email_input and
     * email_layout, password_input and password_layout.
     */
    public static int confirm_password_input = R.id.confirm_password_input;
    public static int confirm_password_layout = R.id.confirm_password_layout;
    public static int current_password_input = R.id.current_password_input;
    public static int current_password_layout = R.id.current_password_layout;
    public static int delete_account_button = R.id.delete_account_button;
    public static int delete_account_info_text = R.id.delete_account_info_text;
    public static int email_input = R.id.email_input;
    public static int email_layout = R.id.email_layout;
    public static int forgot_password_button = R.id.forgot_password_button;
    public static int full_name_input = R.id.full_name_input;
    public static int full_name_layout = R.id.full_name_layout;
    public static int imageView = R.id.imageView;
    public static int logged_in_info_text = R.id.logged_in_info_text;
    public static int logged_in_page_info_text = R.id.logged_in_page_info_text;
    public static int logged_in_title_text = R.id.logged_in_title_text;
    /**
     * Two views for the signed-in and signed-out states.
     */
    public static int logged_in_view = R.id.logged_in_view;
    public static int logged_out_view = R.id.logged_out_view;
    public static int login_heading_text = R.id.login_heading_text;
    public static int login_info_text = R.id.login_info_text;
    public static int new_password_input = R.id.new_password_input;
    public static int new_password_layout = R.id.new_password_layout;
    public static int overlay = R.id.overlay;
    public static int password_input = R.id.password_input;
    public static int password_layout = R.id.password_layout;
    /**
     * The ten digit buttons, pinButton0 to pinButton9, one field per digit.
     */
    public static int pinButton0 = R.id.pinButton0;
    public static int pinButton1 = R.id.pinButton1;
    public static int pinButton2 = R.id.pinButton2;
    public static int pinButton3 = R.id.pinButton3;
    public static int pinButton4 = R.id.pinButton4;
    public static int pinButton5 = R.id.pinButton5;
    public static int pinButton6 = R.id.pinButton6;
    public static int pinButton7 = R.id.pinButton7;
    public static int pinButton8 = R.id.pinButton8;
    public static int pinButton9 = R.id.pinButton9;
    /**
     * Buttons that clear the whole entry and delete one digit.
     */
    public static int pinClearButton = R.id.pinClearButton;
    public static int pinDeleteButton = R.id.pinDeleteButton;
    public static int pinDots = R.id.pinDots;
    public static int pinTitle = R.id.pinTitle;
    public static int save_changes_button = R.id.save_changes_button;
    public static int shareContainer = R.id.shareContainer;
    public static int sideNavigation = R.id.sideNavigation;
    public static int sign_in_button = R.id.sign_in_button;
    public static int sign_out_button = R.id.sign_out_button;
    public static int sign_up_button = R.id.sign_up_button;
    public static int statusBarSpacer = R.id.statusBarSpacer;
    public static int submit_button = R.id.submit_button;
    public static int toggleButton = R.id.toggleButton;
    public static int view_switcher = R.id.view_switcher;

    /**
     * The private constructor means no instances are made.
     */
    private NavIds() {
    }
}
