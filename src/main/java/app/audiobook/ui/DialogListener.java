/*
 * Routes a ProgressDialog's events through default methods. An action falls through to
 * onButtonClick, and progress, value and option changes call the static helpers in
 * DialogListenerDefaults with this listener. That lets a helper call back into the listener's own,
 * possibly overridden, methods.
 */
package app.audiobook.ui;

import app.common.DialogButton;
import app.model2.DialogAction;

/**
 * Told what the user does in a ProgressDialog. Every method has a default, so a listener overrides
 * only what it handles; the defaults that do something live in DialogListenerDefaults so that an
 * override can still hand the event on.
 */
public interface DialogListener {
    /** An action button was pressed; by default it is handed to onButtonClick. */
    default void onAction(ProgressDialog dialog, DialogAction action) {
        // A listener that overrides only onButtonClick therefore receives action events as well.
        onButtonClick(dialog, action);
    }

    default void onButtonClick(ProgressDialog dialog, DialogAction action) {
    }

    /** One of the fixed buttons (yes, no, ok ...) was pressed. */
    default void onButtonClicked(ProgressDialog dialog, DialogButton button) {
    }

    /** The progress shown by the dialog changed. */
    default void onProgressChanged(ProgressDialog dialog, int progress, boolean fromUser) {
        DialogListenerDefaults.onProgressChanged(this, dialog, progress, fromUser);
    }

    /** The progress value or its indeterminate state changed. */
    default void onValueChanged(ProgressDialog dialog, int progress, boolean indeterminate) {
        // The helper calls back onProgressChanged on this listener, so an overriding listener sees
        // determinate value changes as progress changes.
        DialogListenerDefaults.onValueChanged(this, dialog, progress, indeterminate);
    }

    /** A check option of the dialog was turned on or off. */
    default void onOptionChanged(ProgressDialog dialog, int index, boolean checked) {
        DialogListenerDefaults.onOptionChanged(this, dialog, index, checked);
    }
}
