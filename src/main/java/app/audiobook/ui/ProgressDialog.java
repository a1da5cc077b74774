/*
 * Builds an AlertDialog from a ProgressDialogSpec that newInstance stores in a field, so the spec
 * does not survive recreation and onCreateDialog dismisses itself when it is missing. The body is
 * a horizontal progress bar with a percent line when the spec has a style, otherwise a checkbox
 * when it has check text. Buttons come from the spec's actions, or else its fixed buttons; they
 * are collected as label and press lists, and the first three fill the positive, negative and
 * neutral slots. Presses, checkbox changes, progress updates and, with a CANCEL action,
 * cancellation all go to the spec's listener.
 */
package app.audiobook.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;

import java.util.ArrayList;
import java.util.List;

import app.common.DialogButton;
import app.model2.DialogAction;
import app.model2.ProgressStyle;
import app.util.LocalizedStrings;

/**
 * Shows a ProgressDialogSpec: its title and message, a progress bar when the spec has a progress
 * style (else its check option, if any), and up to three buttons (the spec's actions, else its fixed buttons). A press is handed to
 * the spec's listener; the dialog closes after it.
 */
public class ProgressDialog extends BaseDialogFragment {
    /**
     * Held only in memory; it is not put in the arguments or in saved state.
     */
    private ProgressDialogSpec spec;
    private ProgressBar progressBar;
    private TextView percentView;

    public static ProgressDialog newInstance(ProgressDialogSpec spec) {
        ProgressDialog dialog = new ProgressDialog();
        dialog.spec = spec;
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        if (spec == null) {
            // Recreated by the system without its spec: nothing to show.
            setShowsDialog(false);
            dismissAllowingStateLoss();
            // A plain dialog is still returned because the method is declared non-null;
            // setShowsDialog(false) keeps it from being shown.
            return new Dialog(requireActivity());
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        // A null or empty title leaves the builder with no title set.
        if (spec.getTitle() != null && !spec.getTitle().isEmpty()) {
            builder.setTitle(spec.getTitle());
        }
        builder.setMessage(spec.getMessage());
        // The style takes precedence: a spec with both a style and check text gets only the
        // progress view.
        if (spec.getStyle() != null) {
            builder.setView(createProgressView());
        } else if (spec.getCheckboxText() != null) {
            builder.setView(createCheckboxView());
        }
        List<String> labels = new ArrayList<>();
        List<Runnable> presses = new ArrayList<>();
        // Actions win over fixed buttons; a spec with both shows only its actions.
        if (!spec.getActions().isEmpty()) {
            for (DialogAction action : spec.getActions()) {
                labels.add(label(action.name()));
                // The listener is read at press time, not here, so one set on the spec after the
                // dialog is built is still called.
                presses.add(() -> {
                    if (spec.getListener() != null) spec.getListener().onAction(this, action);
                });
            }
        } else {
            for (DialogButton button : spec.getButtons()) {
                labels.add(LocalizedStrings.INSTANCE.get(button.getLabelKey()));
                presses.add(() -> {
                    if (spec.getListener() != null) spec.getListener().onButtonClicked(this, button);
                });
            }
        }
        // Only the first three entries get a slot; any further ones are dropped. Example: actions
        // YES, NO put YES on the positive button and NO on the negative. AlertDialog closes itself
        // after any of these presses.
        if (labels.size() > 0) builder.setPositiveButton(labels.get(0), (d, w) -> presses.get(0).run());
        if (labels.size() > 1) builder.setNegativeButton(labels.get(1), (d, w) -> presses.get(1).run());
        if (labels.size() > 2) builder.setNeutralButton(labels.get(2), (d, w) -> presses.get(2).run());
        return builder.create();
    }

    /** "SIGN_OUT" is shown by its localized label "Button_Sign_Out". */
    private static String label(String name) {
        // Example: "SIGN_OUT" splits into "SIGN" and "OUT", each keeping its first letter and
        // lowercasing the rest, giving "Button_Sign_Out". Every part must be non-empty, since its
        // first character is read.
        StringBuilder key = new StringBuilder("Button");
        for (String part : name.split("_")) {
            key.append('_').append(part.charAt(0)).append(part.substring(1).toLowerCase());
        }
        return LocalizedStrings.INSTANCE.get(key.toString());
    }

    private View createProgressView() {
        LinearLayout layout = new LinearLayout(requireActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        // 24 density-independent pixels in physical pixels; at density 2.0 this is 48, and the
        // cast truncates any fraction.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        // The horizontal style attribute gives a bar with a fill; a max of 100 makes setProgress
        // take a percent.
        progressBar = new ProgressBar(requireActivity(), null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(isIndeterminate());
        progressBar.setMax(100);
        layout.addView(progressBar);
        percentView = new TextView(requireActivity());
        // The percent line is hidden for an indeterminate bar, and showPercent also writes nothing
        // then.
        percentView.setVisibility(isIndeterminate() ? View.GONE : View.VISIBLE);
        layout.addView(percentView);
        return layout;
    }

    /** The spec's check option; a change is told to the listener as option 0. */
    private View createCheckboxView() {
        LinearLayout layout = new LinearLayout(requireActivity());
        // 20 dp in pixels, e.g. 60 at density 3.0.
        int padding = (int) (20 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, 0, padding, 0);
        CheckBox checkbox = new CheckBox(requireActivity());
        checkbox.setText(spec.getCheckboxText());
        checkbox.setOnCheckedChangeListener((button, checked) -> {
            // Index 0 because the dialog has a single check option.
            if (spec.getListener() != null) spec.getListener().onOptionChanged(this, 0, checked);
        });
        layout.addView(checkbox);
        return layout;
    }

    public boolean isIndeterminate() {
        // False both when the spec is missing and when its style is anything other than
        // INDETERMINATE, including null.
        return spec != null && spec.getStyle() == ProgressStyle.INDETERMINATE;
    }

    /** Moves the bar to percent and tells the listener. */
    public void setProgress(int percent) {
        // The bar is null when the dialog was built without a progress view; the value is then
        // only reported.
        if (progressBar != null) {
            progressBar.setProgress(percent);
        }
        // With a listener, the value goes to it along with whether the bar is indeterminate, and
        // no percent text is written here; without one, the percent text is written directly.
        if (spec != null && spec.getListener() != null) {
            spec.getListener().onValueChanged(this, percent, isIndeterminate());
        } else {
            showPercent(percent);
        }
    }

    /** Writes "42%" under a determinate bar. */
    public void showPercent(int percent) {
        // Example: 42 shows "42%"; nothing is written before the view exists or for an
        // indeterminate bar.
        if (percentView != null && !isIndeterminate()) {
            percentView.setText(percent + "%");
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Cancelling, such as a back press or a tap outside, is reported only when the spec
        // offered a CANCEL action; otherwise the listener hears nothing.
        if (spec != null && spec.getListener() != null && spec.getActions().contains(DialogAction.CANCEL)) {
            spec.getListener().onAction(this, DialogAction.CANCEL);
        }
    }
}
