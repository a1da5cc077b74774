/*
 * Shows the account home page, which flips a ViewSwitcher between a signed-out panel (sign-in and
 * sign-up buttons) and a signed-in panel (name, email, sign-out, profile and password buttons).
 * onCreateView binds and styles every control through the AccountFragment helpers, then
 * refreshView reads the host account and picks the panel. onResume repeats that check, so the page
 * reflects changes made on the other account pages. Navigation buttons hand off to the attached
 * AccountPageListener, while sign-out is first confirmed in a dialog and then handled here.
 */
package app.account;

import app.audiobook.ui.ProgressDialog;
import app.audiobook.ui.ProgressDialogSpec;
import app.audiobook.ui.DialogListenerDefaults;
import app.audiobook.ui.DialogListener;

import app.model2.DialogAction;

import app.ui.AccountRequest;

import app.ui.LayoutId;
import app.ui.NavIds;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewSwitcher;

/**
 * Account home page, showing either the signed-out view or the signed-in view.
 */
public class AccountHomeFragment extends AccountFragment {
    /**
     * Holds the two panels below; refreshView compares its current child against them to decide
     * whether to flip.
     */
    private ViewSwitcher switcher;
    private View loggedOutView;
    private View loggedInView;
    private TextView titleView;
    private TextView infoView;

    @Override
    public int getExtraOffset() {
        return 30;
    }

    /**
     * Instantiate and return a new Fragment instance.
     */
    public static AccountHomeFragment newInstance() {
        final AccountHomeFragment fragment = new AccountHomeFragment();
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        // Inflated with attachToRoot false because the fragment framework adds the returned view
        // to the container itself.
        final View view = inflater.inflate(LayoutId.account_home, container, false);
        Button button;
        TextView textView;

        switcher = view.findViewById(NavIds.view_switcher);
        loggedOutView = view.findViewById(NavIds.logged_out_view);
        loggedInView = view.findViewById(NavIds.logged_in_view);

        textView = view.findViewById(NavIds.login_heading_text);
        textView.setText(localize("Account_Login_Page_Heading"));
        styleTitleText(textView);

        textView = view.findViewById(NavIds.login_info_text);
        textView.setText(localize("Account_Login_Page_Info"));
        styleBodyText(textView);

        button = view.findViewById(NavIds.sign_in_button);
        button.setText(localize("Account_Sign_In_Button"));
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openSignIn();
            }
        });
        styleMajorButton(button);

        button = view.findViewById(NavIds.sign_up_button);
        button.setText(localize("Account_Sign_Up_Button"));
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openSignUp();
            }
        });
        styleMajorButton(button);

        // The signed-in title and info views get no text here; refreshView fills them with the
        // user name and email each time it runs.
        titleView = view.findViewById(NavIds.logged_in_title_text);
        styleTitleText(titleView);

        infoView = view.findViewById(NavIds.logged_in_info_text);
        styleBodyText(infoView);

        textView = view.findViewById(NavIds.logged_in_page_info_text);
        textView.setText(localize("Account_Logged_In_Page_Info"));
        styleBodyText(textView);

        button = view.findViewById(NavIds.sign_out_button);
        button.setText(localize("Account_Sign_Out_Button"));
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                confirmSignOut();
            }
        });
        styleMajorButton(button);

        button = view.findViewById(NavIds.change_profile_button);
        button.setText(localize("Account_Change_Profile"));
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openChangeProfile();
            }
        });
        styleMinorButton(button);

        button = view.findViewById(NavIds.change_password_button);
        button.setText(localize("Account_Change_Password"));
        button.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(final View view) {
                openChangePassword();
            }
        });
        styleMinorButton(button);

        // Picks the first panel only after every view is bound, since refreshView writes to
        // switcher, titleView and infoView.
        refreshView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again on every resume, so coming back from sign-in, profile edits or deletion shows
        // the current state rather than the one from creation.
        refreshView();
    }

    private void openSignIn() {
        getListener().openSignIn();
    }

    private void openSignUp() {
        getListener().openSignUp();
    }

    private void openChangeProfile() {
        getListener().openChangeProfile();
    }

    private void openChangePassword() {
        getListener().openChangePassword();
    }

    /**
     * Re-reads the account and shows the matching panel. A ViewSwitcher holds two children, so
     * showNext and showPrevious each move to the other one. The checks against current keep a
     * second call, such as onCreateView followed by onResume, from flipping away from a panel that
     * is already right.
     */
    private void refreshView() {
        final View current = switcher.getCurrentView();
        // The request returned by startRequest is dropped; the account is fetched again from the
        // host on the next line.
        startRequest();
        final AccountRequest account = getHostApp().getAccount();
        if (account.isSignedIn()) {
            titleView.setText(account.getUserName());
            infoView.setText(account.getEmail());
            if (current != loggedInView) {
                switcher.showNext();
            }
            return;
        }
        if (current != loggedOutView) {
            switcher.showPrevious();
        }
    }

    /**
     * Builds a confirmation dialog with sign-out and cancel actions. Only SIGN_OUT is acted on in
     * onAction, so cancel leaves the account untouched.
     */
    private void confirmSignOut() {
        final ProgressDialogSpec spec = new ProgressDialogSpec(localize("Account_Sign_Out_Button"),
                localize("Account_Sign_Out_Button_Confirmation"));
        spec.getActions().add(DialogAction.SIGN_OUT);
        spec.getActions().add(DialogAction.CANCEL);
        spec.setListener(new DialogListener() {
            @Override
            public void onOptionChanged(final ProgressDialog dialog, final int index, final boolean checked) {
                // Option changes are left to the shared default handling.
                DialogListenerDefaults.onOptionChanged(this, dialog, index, checked);
            }

            @Override
            public void onAction(final ProgressDialog dialog, final DialogAction action) {
                if (action == DialogAction.SIGN_OUT) {
                    // refreshView runs right after signOut is called, re-reading the account so
                    // the page can switch to the signed-out panel.
                    startRequest().signOut(); refreshView();
                }
            }
        });
        showProgressDialog(spec);
    }
}
