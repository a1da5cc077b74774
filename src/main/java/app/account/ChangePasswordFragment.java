/*
 * Changes the signed-in user's password using three fields: current, new and confirmation.
 * submitPasswordChange reads them, and validatePasswords checks the length and the match locally.
 * Only after those checks pass is changePassword sent through the account request. Success calls
 * the listener's profileSaved; failure logs the code and shows one generic error. A
 * forgot-password button sends a reset to the signed-in account's address.
 */
package app.account;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import callback.FailureCallback;

import app.ui.AccountRequest;

import app.util.StringUtils;

import app.ui.LayoutId;
import app.ui.NavIds;

/**
 * Changes the users password.
 */
public class ChangePasswordFragment extends AccountFragment {
    private TextInputEditText currentPasswordInput;
    private TextInputEditText newPasswordInput;
    private TextInputEditText confirmPasswordInput;

    @Override
    public int getExtraOffset() {
        return 33;
    }

    /**
     * Instantiate and return a new Fragment instance.
     */
    public static ChangePasswordFragment newInstance() {
        final ChangePasswordFragment fragment = new ChangePasswordFragment();
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        final View view = inflater.inflate(LayoutId.account_change_password, container, false);
        TextInputLayout layout;

        currentPasswordInput = view.findViewById(NavIds.current_password_input);
        layout = view.findViewById(NavIds.current_password_layout);
        layout.setHint(localize("Account_Current_Password"));
        styleInputField(currentPasswordInput, layout);

        newPasswordInput = view.findViewById(NavIds.new_password_input);
        layout = view.findViewById(NavIds.new_password_layout);
        layout.setHint(localize("Account_New_Password"));
        styleInputField(newPasswordInput, layout);

        confirmPasswordInput = view.findViewById(NavIds.confirm_password_input);
        layout = view.findViewById(NavIds.confirm_password_layout);
        layout.setHint(localize("Account_Confirm_New_Password"));
        styleInputField(confirmPasswordInput, layout);

        Button button = view.findViewById(NavIds.change_password_submit_button);
        button.setText(localize("Account_Change_Password"));
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                submitPasswordChange();
            }
        });
        styleMajorButton(button);

        button = view.findViewById(NavIds.forgot_password_button);
        button.setText(localize("Account_Forgot_Password"));
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                startForgotPassword();
            }
        });
        styleMinorButton(button);

        return view;
    }

    /**
     * Start's a Request to change the logged in user's password.
     */
    private void submitPasswordChange() {
        // getTextValue turns a missing view or text into "", so the checks below never see null.
        final String currentPassword = getTextValue(currentPasswordInput);
        final String newPassword = getTextValue(newPasswordInput);
        final String confirmPassword = getTextValue(confirmPasswordInput);

        // Nothing reaches the service unless the local checks pass; validatePasswords has already
        // shown the reason and cleared fields.
        if (validatePasswords(newPassword, confirmPassword)) {
            // The current password is not checked locally, not even for emptiness; the service
            // decides whether it is right.
            final AccountRequest request = startRequest();
            final FailureCallback failure = new FailureCallback() {
                @Override
                public void onFailure(String errorCode, String errorText) {
                    String message;
                    // The code and text go only to the log; the user sees the same message
                    // whatever the code.
                    logError("Change password failed: ", errorCode, errorText);
                    message = localize("Account_Message_Change_Password_Error") + " " + localize("Account_Message_Check_Internet");
                    showNotification(localize("Account_Change_Password"), message);
                }
            };
            request.changePassword(currentPassword, newPassword)
                    .addOnSuccess(() -> getListener().profileSaved()).addOnFailure(failure);
        }
    }

    /**
     * Handles the forgot-password button.
     */
    private void startForgotPassword() {
        // The reset mail goes to the signed-in user's address; with nobody signed in nothing is
        // sent.
        startIfNotEmpty(startEmptyRequest());
    }

    /**
     * Accepts a new password of at least six characters that equals the confirmation. For example,
     * "abc12" (5 characters) fails the first check and clears both new fields. "abc123" with
     * confirmation "abc124" fails the second check and clears only the confirmation, so the new
     * password stays for another try.
     */
    private boolean validatePasswords(final String newPassword, final String confirmPassword) {
        if (StringUtils.isEmpty(newPassword) || newPassword.length() < 6) {
            showNotification(localize("Account_Change_Password"), localize("Account_Message_Enter_Valid_Password"));
            newPasswordInput.setText("");
            confirmPasswordInput.setText("");
            return false;
        }
        if (!newPassword.equals(confirmPassword)) {
            showNotification(localize("Account_Change_Password"), localize("Account_Message_Passwords_Not_Matching"));
            confirmPasswordInput.setText("");
            return false;
        }
        return true;
    }
}
