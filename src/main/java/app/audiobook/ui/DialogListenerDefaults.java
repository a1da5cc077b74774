/*
 * Static bodies of DialogListener's default methods. They take the listener, so an override can
 * call them and still reach the listener's other methods.
 */
package app.audiobook.ui;

/**
 * The default handling of the DialogListener events, callable from an override.
 */
public final class DialogListenerDefaults {
    private DialogListenerDefaults() {
    }

    /** Shows the new percentage in the dialog's progress label. */
    public static void onProgressChanged(DialogListener listener, ProgressDialog dialog, int progress, boolean fromUser) {
        if (dialog != null) {
            dialog.showPercent(progress);
        }
    }

    /** An indeterminate value has no percentage to show; a determinate one is a progress change. */
    public static void onValueChanged(DialogListener listener, ProgressDialog dialog, int progress, boolean indeterminate) {
        if (!indeterminate) {
            // fromUser is false because the value did not come from the user's touch. Example: a
            // determinate value of 40 becomes onProgressChanged(dialog, 40, false), which by
            // default shows 40.
            listener.onProgressChanged(dialog, progress, false);
        }
    }

    /** The dialog keeps no option state of its own, so an option change needs nothing more. */
    public static void onOptionChanged(DialogListener listener, ProgressDialog dialog, int index, boolean checked) {
    }
}
