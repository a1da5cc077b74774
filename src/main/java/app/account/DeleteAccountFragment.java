/*
 * Deletes the signed-in user's account once the password has been entered. The submit button goes
 * through onDeleteConfirmed to deleteAccount. With an empty password only a notification appears;
 * otherwise deleteAccount is sent with the password. On success the listener's profileSaved is
 * called, and on failure one fixed error is shown. A forgot-password button sends a reset to the
 * signed-in account's address.
 */
package app.account;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import callback.FailureCallback;

import app.ui.AccountRequest;

import app.util.StringUtils;

import app.ui.LayoutId;
import app.ui.NavIds;

/**
 * Page for deleting the current user's account.
 */
public class DeleteAccountFragment extends AccountFragment {
    private TextInputEditText passwordInput;

    @Override
    public int getExtraOffset() {
        return 36;
    }

    /**
     * Instantiate and return a new Fragment instance.
     *
     */
    public static DeleteAccountFragment newInstance() {
        final DeleteAccountFragment fragment = new DeleteAccountFragment();
        // The bundle stays empty; nothing on this page reads arguments.
        final Bundle arguments = new Bundle();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        final View view = inflater.inflate(LayoutId.account_delete, container, false);
        TextView infoView;
        TextInputLayout layout;

        infoView = view.findViewById(NavIds.delete_account_info_text);
        infoView.setText(localize("Account_Delete_Account_Info"));
        styleBodyText(infoView);

        passwordInput = view.findViewById(NavIds.password_input);

        layout = view.findViewById(NavIds.password_layout);
        layout.setHint(localize("Account_Password"));
        styleInputField(passwordInput, layout);

        // This button runs the deletion and gets the delete-account label.
        final Button cancelButton = view.findViewById(NavIds.submit_button);
        cancelButton.setText(localize("Account_Delete_Account_Button"));
        cancelButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                onDeleteConfirmed();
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
        // Uses the signed-in account's email, so no field on this page is needed; startIfNotEmpty
        // sends nothing when that address is empty.
        startIfNotEmpty(startEmptyRequest());
    }

    /**
     * No confirmation dialog sits between the button and the request; entering the password is the
     * only confirmation.
     */
    private void onDeleteConfirmed() {
        deleteAccount();
    }

    /**
     * Starts a Request to delete the current user's account, if a password was entered.
     */
    private void deleteAccount() {
        final String currentPassword = getTextValue(passwordInput);
        // The keyboard is hidden in both branches, before the password is checked.
        hideKeyboard(passwordInput);
        // Only emptiness is checked here; whether the password is correct is left to the service.
        if (!StringUtils.isEmpty(currentPassword)) {
            final AccountRequest request = startRequest();
            final FailureCallback failure = new FailureCallback() {
                @Override
                public void onFailure(String errorCode, String errorText) {
                    Log.i("Account", "Delete user failed: " + errorText);
                    final String message = localize("Account_Message_Delete_Account_Error");
                    showNotification(localize("Account_Delete_Account_Title"), message);
                }
            };
            // On success the host goes back to the account home, which then shows the signed-out view.
            request.deleteAccount(currentPassword)
                    .addOnSuccess(() -> getListener().profileSaved()).addOnFailure(failure);
        } else {
            final String message = localize("Account_Message_Delete_Account_Need_Password");
            showNotification(localize("Account_Delete_Account_Title"), message);
        }
    }
}
