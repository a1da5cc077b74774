/*
 * Lets the user pick the day a reading plan starts and stores it as a yyyy-MM-dd feature on the
 * plan. The picker opens on the stored date when there is one, else on today. On confirmation the
 * plan is looked up again by id and the date is written. The setup is saved at once for a started
 * plan, and the host activity, which must implement PlansFragment.OnPlanListener, is told of the
 * change.
 */
package app.planui;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import app.main.AiAppBase;
import app.planmodel.Plan;
import app.plans.PlanDatabase;
import app.plans.PlansFragment;

/**
 * Picks the day a reading plan starts.
 */
public class PlanStartDateDialog extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    public static PlanStartDateDialog newInstance(String planId) {
        PlanStartDateDialog dialog = new PlanStartDateDialog();
        Bundle arguments = new Bundle();
        arguments.putString("plan-id", planId);
        dialog.setArguments(arguments);
        return dialog;
    }

    private Plan getPlan() {
        String planId = requireArguments().getString("plan-id", "");
        return ((AiAppBase) requireActivity().getApplication()).getScriptureReader().getPlans().findById(planId);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Calendar calendar = Calendar.getInstance();
        Plan plan = getPlan();
        String start = plan != null ? plan.getFeatures().getString(PlanSetupFragment.START_DATE, "") : "";
        // Only a ten-character value is read, by fixed positions: the year from characters 0–3,
        // the month from 5–6 less one (Calendar months count from 0) and the day from 8 on. Any
        // other length keeps today.
        if (start.length() == 10) {
            calendar.set(Integer.parseInt(start.substring(0, 4)), Integer.parseInt(start.substring(5, 7)) - 1,
                    Integer.parseInt(start.substring(8)));
        }
        return new DatePickerDialog(requireActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        Plan plan = getPlan();
        if (plan != null) {
            plan.getFeatures().setString(PlanSetupFragment.START_DATE,
                    String.format(java.util.Locale.US, "%04d-%02d-%02d", year, month + 1, dayOfMonth));
            if (plan.isStarted()) { // a started plan keeps its setup as changed
                new PlanDatabase(requireContext(), ((AiAppBase) requireActivity().getApplication()).getScriptureReader()).saveSetup(plan);
            }
            ((PlansFragment.OnPlanListener) requireActivity()).onPlanSetupChanged();
        }
    }
}
