/*
 * Signs in to an account with an email and a password. submitSignIn reads both fields and requires
 * both to be non-empty. It then hides the keyboard and sends signIn through the account request.
 * Success calls the listener's profileSaved, and failure maps the error code to a localized
 * message. The forgot-password button sends a reset to whatever address is typed in the email
 * field.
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
 * Signs-in to an existing account.
 */
public class SignInFragment extends AccountFragment {
    private TextInputEditText emailInput;
    private TextInputEditText passwordInput;

    public static SignInFragment newInstance() {
        return new SignInFragment();
    }

    @Override
    public int getExtraOffset() {
        return 32;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        final View view = inflater.inflate(LayoutId.account_sign_in, container, false);
        TextInputLayout layout;

        emailInput = view.findViewById(NavIds.email_input);
        layout = view.findViewById(NavIds.email_layout);
        layout.setHint(localize("Account_Email_Address"));
        styleInputField(emailInput, layout);

        passwordInput = view.findViewById(NavIds.password_input);
        layout = view.findViewById(NavIds.password_layout);
        layout.setHint(localize("Account_Password"));
        styleInputField(passwordInput, layout);

        Button button = view.findViewById(NavIds.sign_in_button);
        button.setText(localize("Account_Sign_In_Button"));
        button.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                submitSignIn();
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
     * Start's a Request to submit the user login credentials.
     */
    private void submitSignIn() {
        final String email = getTextValue(emailInput);
        final String password = getTextValue(passwordInput);

        // Only emptiness is checked here. The email format is left to the service, and its
        // ERROR_INVALID_EMAIL is then reported as wrong credentials.
        if (!validateCredentials(email, password)) {
            return;
        }

        hideKeyboard(emailInput);
        hideKeyboard(passwordInput);

        final AccountRequest request = startRequest();
        final FailureCallback failure = new FailureCallback() {
            @Override
            public void onFailure(String errorCode, String errorText) {
                logError("Sign In failed: ", errorCode, errorText);
                // An invalid email, an unknown user and a wrong password all get the same
                // incorrect-email-or-password message. Every other code gets the generic sign-in
                // error plus the check-internet hint.
                if ("ERROR_INVALID_EMAIL".equals(errorCode) || "ERROR_USER_NOT_FOUND".equals(errorCode) ||
                    "ERROR_WRONG_PASSWORD".equals(errorCode)) {
                    final String message = localize("Account_Message_Incorrect_Email_Password");
                    showNotification(localize("Account_Sign_In_Title"), message);
                } else {
                    final String message = localize("Account_Message_Sign_In_Error") + " " +
                            localize("Account_Message_Check_Internet");
                    showNotification(localize("Account_Sign_In_Title"), message);
                }
            }
        };
        // On success the host goes back to the account home, which then shows the signed-in view.
        request.signIn(email, password).addOnSuccess(() -> getListener().profileSaved()).addOnFailure(failure);
    }

    /**
     * Starts a Request if an email address was entered.
     */
    private void startForgotPassword() {
        // Unlike the other account pages, the reset address is the typed email field, not the
        // signed-in account. With the field empty nothing is sent, and the address is not checked
        // for a valid format first.
        startIfNotEmpty(getTextValue(emailInput));
    }

    /**
     * Returns true only when both values are non-empty. Otherwise it shows one notification and
     * returns false, leaving the fields as they are.
     */
    private boolean validateCredentials(final String email, final String password) {
        if (StringUtils.isNotEmpty(email) && StringUtils.isNotEmpty(password)) {
            return true;
        }

        final String message = localize("Account_Message_Enter_Email_And_Password");
        showNotification(localize("Account_Sign_In_Title"), message);
        return false;
    }
}
