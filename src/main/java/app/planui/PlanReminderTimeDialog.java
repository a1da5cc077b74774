/*
 * Lets the user pick the daily reminder time of a plan in a time picker and stores the result on
 * the plan. The dialog carries only the plan id and the current time in minutes. On confirmation
 * it looks the plan up again, writes hours × 60 + minutes into the reminder feature, saves the
 * setup at once for a started plan, and tells the host activity, which must implement
 * PlansFragment.OnPlanListener.
 */
package app.planui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.TimePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.main.AiAppBase;
import app.planmodel.Plan;
import app.plans.PlanDatabase;
import app.plans.PlansFragment;

/**
 * Picks the time of a reading plan's daily reminder (minutes after midnight in the plan's
 * "reminder-time" feature; -1 for none yet).
 */
public class PlanReminderTimeDialog extends DialogFragment implements TimePickerDialog.OnTimeSetListener {

    public static PlanReminderTimeDialog newInstance(String planId, int time) {
        PlanReminderTimeDialog dialog = new PlanReminderTimeDialog();
        Bundle arguments = new Bundle();
        arguments.putString("plan-id", planId);
        arguments.putInt("time", time);
        dialog.setArguments(arguments);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int time = requireArguments().getInt("time", -1);
        if (time < 0) {
            // With no time chosen yet, the picker opens at 07:00 (420 minutes).
            time = 7 * 60;
        }
        // Minutes are split into hours and minutes, so 450 gives 7 and 30; the clock style follows
        // the device's 24-hour setting.
        return new TimePickerDialog(requireActivity(), this, time / 60, time % 60,
                DateFormat.is24HourFormat(requireActivity()));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        String planId = requireArguments().getString("plan-id", "");
        Plan plan = ((AiAppBase) requireActivity().getApplication()).getScriptureReader().getPlans().findById(planId);
        // If no plan has that id any more, the choice is dropped and the host is not told.
        if (plan != null) {
            // Example: 21:15 is stored as 1275.
            plan.getFeatures().setInt(PlanSetupFragment.REMINDER_TIME, hourOfDay * 60 + minute);
            if (plan.isStarted()) { // a started plan keeps its setup as changed
                new PlanDatabase(requireContext(), ((AiAppBase) requireActivity().getApplication()).getScriptureReader()).saveSetup(plan);
            }
            ((PlansFragment.OnPlanListener) requireActivity()).onPlanSetupUpdated();
        }
    }
}
