package app.account;

import app.audiobook.ui.BottomNavFragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.Editable;
import android.util.Log;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.graphics.BlendModeColorFilterCompat;
import androidx.core.graphics.BlendModeCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.regex.Pattern;

import app.util.StringUtils;

import app.ui.AccountRequest;

/**
 * Base class of the account pages, with shared input and styling helpers.
 */
public abstract class AccountFragment extends BottomNavFragment {
    /*
     * Navigation events of the account pages, implemented by the host activity.
     */
    public interface AccountPageListener {
        void openSignIn();

        void openSignUp();

        void openChangePassword();

        void openChangeProfile();

        void updateProfile(final String email, final String userName);

        void profileSaved();

        void deleteAccount();
    }

    /**
     * Set only in onAttach, and only when the context is an Activity; stays null otherwise, so
     * getListener() callers must not assume it is set.
     */
    private AccountPageListener m_listener; // The attached activity

    /**
     * Returns the target where "clicked" events occur.
     *
     * @return The event target object.
     */
    public AccountPageListener getListener() {
        return m_listener;
    }

    /**
     * Gets input string from a text view.
     *
     * @param  view   Text input view who's text is to be obtained.
     * @return        The text, or the empty string if no text.
     */
    protected String getTextValue(final TextInputEditText view) {
        // A null view and a view with no text both yield the empty string, so callers never get
        // null back.
        final Editable text = view != null ? view.getText() : null;
        return text != null ? text.toString() : "";
    }

    /**
     * Checks for a valid email address.
     *
     * @param address Email address to validate.
     * @return The validation result.
     */
    protected boolean isValidEmail(final String address) {
        return Pattern.compile("^.+@.+(\\.[^\\.]+)+$").matcher(address).matches();
   }

    /**
     * Logs errors.
     *
     * @param message   Error message.
     * @param errorCode Error code.
     * @param errorText Error text.
     */
    protected void logError(final String message, final String errorCode, final String errorText) {
        // Logged at info level, with the message and text run together; callers end the message
        // with ": " for that reason. The code goes through StringUtils.valueOf so a null code
        // still prints.
        Log.i("Account", message + errorText + " [" + StringUtils.valueOf(errorCode) + "]");
    }

    /**
     * Starts a Request if the string is not empty.
     *
     * @param  request Text to check.
     */
    protected void startIfNotEmpty(final String request) {
        // Empty strings do nothing, so the request only starts for non-empty input.
        if (StringUtils.isNotEmpty(request))
            startRequest().sendPasswordReset(request);
    }

    /**
     * Asks the host app to refresh the account.
     *
     * @return The request; the page calls the service through it and goes on from its callbacks.
     */
    protected AccountRequest startRequest() {
        // Every request path in the account pages funnels through here and refreshes the host
        // account.
        getHostApp().refreshAccount();
        return getHostApp().getAccount();
    }

    /**
     * Always calls {@link #startRequest()}.
     *
     * @return The email address, or the empty string when nobody is signed in.
     */
    protected String startEmptyRequest() {
        return startRequest().getEmail();
    }

    /**
     * Apply the style to a text input view.
     *
     * @param textInput The input text field view.
     * @param textLayout The layout that generates the input hint text.
     */
    protected void styleInputField(final TextInputEditText textInput, final TextInputLayout textLayout) {
        final int textColor = getColorOr("ui.user-account.text", "color", Color.BLACK);
        final int hintColor = getColorOr("ui.user-account.hint", "color", Color.GRAY);
        textInput.setTextColor(textColor);
        textInput.setBackgroundTintList(ColorStateList.valueOf(hintColor));
        textLayout.setDefaultHintTextColor(ColorStateList.valueOf(hintColor));
    }

    /**
     * Apply the style to a major button.
     *
     * @param button The button view.
     */
    protected void styleMajorButton(final Button button) {
        // The major button tints its background drawable and sets its text color; a minor button
        // only gets the text color.
        int fgnd, bgnd;

        bgnd = getColorOr("ui.user-account.button.major", "background-color", Color.WHITE);
        fgnd = getColorOr("ui.user-account.button.major", "color", Color.BLACK);
        // SRC_ATOP keeps the drawable's shape and alpha and replaces only its color with the
        // background value.
        button.getBackground().setColorFilter(BlendModeColorFilterCompat.createBlendModeColorFilterCompat(bgnd,
                BlendModeCompat.SRC_ATOP));
        button.setTextColor(fgnd);
    }

    /**
     * Apply the style to a minor button.
     *
     * @param button The button view.
     */
    protected void styleMinorButton(final Button button) {
        final int fgnd = getColorOr("ui.user-account.button.minor", "color", Color.BLACK);
        button.setTextColor(fgnd);
    }

    /**
     * Apply the style to a title text.
     *
     * @param text The title text view.
     */
    protected void styleTitleText(final TextView text) {
        final int color = getColorOr("ui.user-account.title", "color", Color.BLACK);
        text.setTextColor(color);
    }

    /**
     * Apply the style to a body text.
     *
     * @param text The text view.
     */
    protected void styleBodyText(final TextView text) {
        final int color = getColorOr("ui.user-account.text", "color", Color.BLACK);
        text.setTextColor(color);
    }

    /**
     * Gets attached and ensures that an activity context implements AccountPageListener.
     *
     * @param context Parent context.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        // A non-Activity context leaves the listener unset instead of failing; an Activity that
        // lacks the interface fails early here, rather than at the first navigation call.
        if (context instanceof Activity) {
            try {
                m_listener = (AccountPageListener) context;
            } catch (final ClassCastException e) {
                throw new ClassCastException(context + " must implement AccountPageListener");
            }
        }
    }
}
