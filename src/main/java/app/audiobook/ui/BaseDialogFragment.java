/*
 * Builds an OK/Cancel alert dialog from a title and a message stored in the fragment's arguments,
 * and reports the choice with the dialog id to the host activity if it implements Listener.
 * Because everything lives in the arguments, a dialog that the fragment system recreates keeps its
 * text and id. Tapping Cancel and dismissing the dialog with back or an outside touch both report
 * cancellation. Each time the dialog starts, its background is reset from the activity's theme.
 */
package app.audiobook.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * A confirm dialog known by its id: the host activity (a Listener) is told whether the dialog with
 * that id was confirmed or cancelled. Open dialogs are restyled through refreshAppearance when the
 * app's appearance changes.
 */
public class BaseDialogFragment extends DialogFragment {
    public interface Listener {
        void onDialogConfirmed(int dialogId);

        void onDialogCancelled(int dialogId);
    }

    private Listener listener;

    public static BaseDialogFragment newInstance(int dialogId, String title, String message) {
        BaseDialogFragment fragment = new BaseDialogFragment();
        Bundle args = new Bundle();
        args.putInt("dialog-id", dialogId);
        args.putString("title", title);
        args.putString("message", message);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // An activity that is not a Listener leaves listener null, and then the choice is reported
        // to no one.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    public int getDialogId() {
        Bundle args = getArguments();
        // 0 when the fragment has no arguments or no id in them, as for one made without
        // newInstance.
        return args != null ? args.getInt("dialog-id", 0) : 0;
    }

    protected String getArgument(String name) {
        Bundle args = getArguments();
        // A missing argument reads as an empty string, so the dialog is never given a null title
        // or message.
        return args != null ? args.getString(name, "") : "";
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireActivity())
                .setTitle(getArgument("title"))
                .setMessage(getArgument("message"))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> notifyConfirmed())
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> notifyCancelled())
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog's window exists by now, so the theme colour is applied each time the dialog
        // is shown, including after it is recreated.
        refreshAppearance();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        notifyCancelled();
    }

    protected void notifyConfirmed() {
        if (listener != null) {
            listener.onDialogConfirmed(getDialogId());
        }
    }

    protected void notifyCancelled() {
        if (listener != null) {
            listener.onDialogCancelled(getDialogId());
        }
    }

    /** Restyles the open dialog from the current theme of its activity. */
    public void refreshAppearance() {
        Dialog dialog = getDialog();
        // Before the dialog is created, or once the fragment has left its activity, there is
        // nothing to restyle.
        if (dialog != null && dialog.getWindow() != null && getActivity() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getBackgroundColor()));
        }
    }

    protected int getBackgroundColor() {
        TypedValue value = new TypedValue();
        // Resolves the theme's colorBackground attribute. Passing true follows references, so data
        // holds the colour value itself.
        requireActivity().getTheme().resolveAttribute(android.R.attr.colorBackground, value, true);
        return value.data;
    }
}
