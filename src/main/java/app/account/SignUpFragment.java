/*
 * Account page that builds a sign-up form of name, email and password fields, each given a
 * localized hint and the shared input style. Pressing the button trims the name and email and
 * checks all three fields locally; only then does it hide the keyboard and start the sign-up
 * request. Success tells the listener the profile was saved. Failure logs the error and shows a
 * localized notification, with its own message when the email is already in use.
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
 * Creates a new account and signs in to it.
 */
public class SignUpFragment extends AccountFragment {
    private TextInputEditText nameInput;
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;

    public static SignUpFragment newInstance() {
        return new SignUpFragment();
    }

    @Override
    public int getExtraOffset() {
        // Offset that tells this page apart from the other account pages.
        return 31;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        // Inflated without attaching; the fragment framework adds the returned view to the
        // container.
        final View view = inflater.inflate(LayoutId.account_sign_up, container, false);
        // One layout variable is reused for every field, because only the inputs are kept as
        // fields.
        TextInputLayout layout;

        nameInput = view.findViewById(NavIds.full_name_input);
        layout = view.findViewById(NavIds.full_name_layout);
        layout.setHint(localize("Account_Full_Name"));
        styleInputField(nameInput, layout);

        emailInput = view.findViewById(NavIds.email_input);
        layout = view.findViewById(NavIds.email_layout);
        layout.setHint(localize("Account_Email_Address"));
        styleInputField(emailInput, layout);

        passwordInput = view.findViewById(NavIds.password_input);
        layout = view.findViewById(NavIds.password_layout);
        layout.setHint(localize("Account_Password"));
        styleInputField(passwordInput, layout);

        final Button button = view.findViewById(NavIds.sign_up_button);
        button.setText(localize("Account_Sign_Up_Button"));
        // The click only calls submitSignUp; the checks and the request happen there.
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                submitSignUp();
            }
        });
        styleMajorButton(button);

        return view;
    }

    /**
     * Starts a Request to create the account; on success the host goes back to the account home.
     */
    private void submitSignUp() {
        // Name and email are trimmed, but the password is used exactly as typed, so its spaces
        // count toward its length.
        final String name = getTextValue(nameInput).trim();
        final String email = getTextValue(emailInput).trim();
        final String password = getTextValue(passwordInput);
        if (!validateSignUp(name, email, password)) {
            return;
        }
        // The keyboard is hidden only after the checks pass, so it stays up while the user
        // corrects a field.
        hideKeyboard(passwordInput);

        final FailureCallback failure = new FailureCallback() {
            @Override
            public void onFailure(String errorCode, String errorText) {
                logError("Sign Up failed: ", errorCode, errorText);
                // An already-used email gets its own message; every other error code gets the
                // generic error followed by a hint to check the connection.
                final String message = "ERROR_EMAIL_ALREADY_IN_USE".equals(errorCode)
                        ? localize("Account_Message_Email_Already_In_Use")
                        : localize("Account_Message_Sign_Up_Error") + " " + localize("Account_Message_Check_Internet");
                showNotification(localize("Account_Sign_Up_Title"), message);
            }
        };
        // The arguments go in the order email, password, name; the success callback runs only when
        // the request succeeds.
        startRequest().signUp(email, password, name).addOnSuccess(() -> getListener().profileSaved()).addOnFailure(failure);
    }

    /** The name must not be empty, the email address valid and the password 6 characters or more. */
    private boolean validateSignUp(final String name, final String email, final String password) {
        String message = null;
        // Checking stops at the first failure, so only one message shows: the name, then the
        // email, then the password. For example, an empty name with a bad email reports only the
        // name.
        if (StringUtils.isEmpty(name)) {
            message = localize("Account_Message_Enter_Name");
        } else if (!isValidEmail(email)) {
            message = localize("Account_Message_Enter_Valid_Email");
        } else if (password.length() < 6) {
            message = localize("Account_Message_Enter_Valid_Password");
        }
        if (message != null) {
            showNotification(localize("Account_Sign_Up_Title"), message);
        }
        return message == null;
    }
}
