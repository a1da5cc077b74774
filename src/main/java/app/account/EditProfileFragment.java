/*
 * Edits the signed-in user's name and email. loadProfile fills both fields from the host account
 * and keeps the loaded values. saveProfileChanges trims and validates the input, then compares it
 * with those values to choose a path. A name-only change is saved here through updateProfile, and
 * an email change goes to the listener's updateProfile. The delete button calls the listener's
 * deleteAccount.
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
 * Makes changes to the current users profile.
 */
public class EditProfileFragment extends AccountFragment {
    private TextInputEditText nameInput;
    private TextInputEditText emailInput;
    // Original values of the profile fields.
    private String originalName;
    /**
     * Set by loadProfile each time the view is created; saveProfileChanges compares against these
     * values to detect what changed.
     */
    private String originalEmail;

    @Override
    public int getExtraOffset() {
        return 34;
    }

    /**
     * Instantiate and return a new Fragment instance.
     */
    public static EditProfileFragment newInstance() {
        final EditProfileFragment fragment = new EditProfileFragment();
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        final View view = inflater.inflate(LayoutId.account_edit_profile, container, false);
        TextInputLayout layout;

        nameInput = view.findViewById(NavIds.full_name_input);
        layout = view.findViewById(NavIds.full_name_layout);
        layout.setHint(localize("Account_Full_Name"));
        styleInputField(nameInput, layout);

        emailInput = view.findViewById(NavIds.email_input);
        layout = view.findViewById(NavIds.email_layout);
        layout.setHint(localize("Account_Email_Address"));
        styleInputField(emailInput, layout);

        final Button changeProfile = view.findViewById(NavIds.save_changes_button);
        changeProfile.setText(localize("Account_Save_Changes_Button"));
        changeProfile.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                saveProfileChanges();
            }
        });
        styleMajorButton(changeProfile);

        final Button deleteAccount = view.findViewById(NavIds.delete_account_button);
        deleteAccount.setText(localize("Account_Delete_Account_Button"));
        deleteAccount.setOnClickListener(new Button.OnClickListener() {
            public void onClick(final View view) {
                requestDeleteAccount();
            }
        });
        styleMinorButton(deleteAccount);

        // Runs after both inputs are bound, because it writes into them.
        loadProfile();
        return view;
    }

    /**
     * Start's a <code>Request</code> for the profile fields.
     */
    private void loadProfile() {
        // Refreshes through the host before reading; the returned request is not used, and the
        // account is fetched from the host again.
        startRequest();
        final AccountRequest account = getHostApp().getAccount();
        originalName = account.getUserName();
        originalEmail = account.getEmail();
        nameInput.setText(originalName);
        emailInput.setText(originalEmail);
    }

    /**
     * Validates the profile fields: the name must not be empty and the email address must be valid.
     *
     * @param fullName User name.
     * @param emailAddress Email address.
     * @return The validation result.
     */
    private boolean validateProfile(final String fullName, final String emailAddress) {
        // The email check runs only while valid is still true, so at most one notification
        // appears: an empty name hides any email problem.
        boolean valid = true;
        String message;

        if (StringUtils.isEmpty(fullName)) {
            message = localize("Account_Message_Enter_Name");
            showNotification(localize("Account_Change_Profile"), message);
            valid = false;
        }
        if (valid && !isValidEmail(emailAddress)) {
            message = localize("Account_Message_Enter_Valid_Email");
            showNotification(localize("Account_Change_Profile"), message);
            valid = false;
        }
        return valid;
    }

    private void requestDeleteAccount() {
        getListener().deleteAccount();
    }

    /**
     * Starts a Request to update the signed-in user's profile,
     */
    private void saveProfileChanges() {
        // Because of the trim, leading or trailing spaces never count as a change, and a name of
        // only spaces fails the empty check.
        final String name = getTextValue(nameInput).trim();
        final String email = getTextValue(emailInput).trim();
        if (validateProfile(name, email)) {
            final AccountRequest request = startRequest();
            final FailureCallback failure = new FailureCallback() {
                @Override
                public void onFailure(String errorCode, String errorText) {
                    String message;
                    logError("Change profile user name failed: ", errorCode, errorText);
                    message = localize("Account_Message_Change_Profile_Error") + " " + localize("Account_Message_Check_Internet");
                    showNotification(localize("Account_Change_Profile"), message);
                }
            };

            if (email.equalsIgnoreCase(originalEmail)) {
                hideKeyboard(nameInput);
                hideKeyboard(emailInput);

                if (!name.equals(originalName)) {
                    // The host is told only once the service has saved the new name.
                    request.updateProfile(name).addOnSuccess(() -> getListener().profileSaved()).addOnFailure(failure);
                    return;
                }
                // Nothing changed, so the listener is told profileSaved at once, with no request.
                getListener().profileSaved();
            } else {
                // An email change is not sent from here. The host gets the new email together with
                // the name, or null when the name is unchanged.
                getListener().updateProfile(email, name.equals(originalName) ? null : name);
            }
        }
    }
}
