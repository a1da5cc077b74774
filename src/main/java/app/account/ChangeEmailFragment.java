/*
 * Asks for the current password before applying a pending profile change, and offers a
 * forgot-password link. newInstance stores a task id in the arguments bundle, plus the new email
 * and user name for task 1. The submit button reads them back through submitTask, and
 * submitEmailChange sends changeEmail with the typed password. Success calls the listener's
 * profileSaved, and each failure code is mapped to a localized notification.
 */
package app.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import callback.FailureCallback;

import app.ui.AccountRequest;

import app.ui.LayoutId;
import app.ui.NavIds;

/**
 * Asks for the password to confirm a change of the email address.
 */
public class ChangeEmailFragment extends AccountFragment {
    private TextInputEditText passwordInput;

    @Override
    public int getExtraOffset() {
        return 35;
    }

    /**
     * Instantiate and return a new Fragment instance.
     *
     * @param task Change mail task identifier
     * @param email New email address, stored for task 1.
     * @param name User name, stored for task 1.
     */
    public static ChangeEmailFragment newInstance(final int task, final String email, final String name) {
        final ChangeEmailFragment fragment = new ChangeEmailFragment();
        final Bundle arguments = new Bundle();
        // The task id is always stored, but email and name only for task 1, so for other tasks the
        // later getString calls return their null default.
        arguments.putInt("task", task);
        if (task == 1) {
            arguments.putString("email", email);
            arguments.putString("name", name);
        }
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        final View view = inflater.inflate(LayoutId.account_change_email, container, false);

        passwordInput = view.findViewById(NavIds.password_input);

        TextInputLayout layout;
        layout = view.findViewById(NavIds.password_layout);
        layout.setHint(localize("Account_Password"));
        styleInputField(passwordInput, layout);

        // This button submits: it runs submitTask with the password entered above.
        final Button cancelButton = view.findViewById(NavIds.submit_button);
        cancelButton.setText(localize("Button_Submit"));
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                submitTask();
            }
        });
        styleMajorButton(cancelButton);

        final Button forgotButton = view.findViewById(NavIds.forgot_password_button);
        forgotButton.setText(localize("Account_Forgot_Password"));
        forgotButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                startForgotPassword();
            }
        });
        styleMinorButton(forgotButton);

        return view;
    }

     /**
     * Handles the forgot-password button.
     */
    private void startForgotPassword() {
        // The reset address comes from the signed-in account, not from a field on this page;
        // startIfNotEmpty sends nothing when that address is empty.
        startIfNotEmpty(startEmptyRequest());
    }

    private void submitTask() {
        // Only task 1 is handled. Any other id falls through and does nothing, including 0, which
        // getInt returns when "task" is absent.
        switch (getArguments().getInt("task")) {
        case 1: submitEmailChange();
        }
    }
    /**
     * Start's a Request to change the user's profile email address.
     */
    private void submitEmailChange() {
        // Both values default to null, matching what newInstance leaves out; a null name is passed
        // on unchanged.
        final String newEmail = getArguments().getString("email", null);
        final String userName = getArguments().getString("name", null);
        final String currentPassword = getTextValue(passwordInput);

        hideKeyboard(passwordInput);

        final AccountRequest request = startRequest();
        // ERROR_EMAIL_ALREADY_IN_USE and ERROR_INVALID_EMAIL get their own messages, and every
        // other code gets the generic error plus the check-internet hint. The raw error text only
        // goes to the log.
        final FailureCallback failure = new FailureCallback() {
            @Override
            public void onFailure(String errorCode, String errorText) {
                Log.i("Account", "Change profile email address failed: " + errorText);
                if ("ERROR_EMAIL_ALREADY_IN_USE".equals(errorCode)) {
                    final String result = localize("Account_Message_Email_Already_In_Use");
                    showNotification(localize("Account_Change_Profile"), result);
                } else if ("ERROR_INVALID_EMAIL".equals(errorCode)) {
                    final String result = localize("Account_Message_Enter_Valid_Email");
                    showNotification(localize("Account_Change_Profile"), result);
                } else {
                    final String result = localize("Account_Message_Change_Profile_Error") + " " +
                            localize("Account_Message_Check_Internet");
                    showNotification(localize("Account_Change_Profile"), result);
                }
            }
        };
        // With no email in the arguments nothing is sent, although startRequest above has already
        // refreshed the account.
        if (newEmail != null) {
            // A null user name keeps the name; on success the host goes back to the account home.
            request.changeEmail(currentPassword, newEmail, userName)
                    .addOnSuccess(() -> getListener().profileSaved()).addOnFailure(failure);
        }
    }
}
