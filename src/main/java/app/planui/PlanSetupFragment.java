/*
 * Shows a reading plan's setup as an HTML page of links and acts on them through the hosting
 * activity. The start date and reminder time live as features on the plan itself: the date and
 * time dialogs change those features, and refresh rebuilds the page from them. Starting writes the
 * shown start date into the plan before PlanDatabase starts it. Stopping goes straight to
 * PlanDatabase and leaves the setup screen.
 */
package app.planui;

import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.audiobook.ui.HtmlPageFragment;
import app.planmodel.Plan;
import app.plans.PlanDatabase;
import app.plans.PlansFragment;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;
import app.util.StringUtils;

/**
 * The setup of a reading plan before it starts: its start date ("DATE" opens the date picker) and
 * the time of its daily reminder ("TIME"); "START" asks to start it (dialog 220, confirmed in
 * onConfirm). A started plan offers "STOP" instead.
 */
public class PlanSetupFragment extends HtmlPageFragment {
    /** The plan feature holding the reminder time in minutes after midnight. */
    public static final String REMINDER_TIME = "reminder-time";
    /** The plan feature holding the day the plan starts (yyyy-MM-dd); kept with the setup. */
    public static final String START_DATE = "start-date";

    private String planId;

    public static PlanSetupFragment newInstance(String planId) {
        PlanSetupFragment fragment = new PlanSetupFragment();
        Bundle arguments = new Bundle();
        arguments.putString("plan-id", planId);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void readFragmentArgs() {
        // No arguments leave an empty id, so getPlan finds no plan and the page has no links.
        planId = getArguments() != null ? getArguments().getString("plan-id", "") : "";
    }

    private Plan getPlan() {
        return ((ScriptureReader) getAppRoot()).getPlans().findById(planId);
    }

    /** The day the plan starts: the one picked, else today. */
    private static String getStartDate(Plan plan) {
        // Today's date is formatted again on each call, so a plan with no date picked always shows
        // the current day. Locale.US keeps the digits ASCII.
        return plan.getFeatures().getString(START_DATE, new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()));
    }

    private PlansFragment.OnPlanListener getPlanHost() {
        return (PlansFragment.OnPlanListener) requireActivity();
    }

    public void refresh() {
        loadContent();
    }

    @Override
    protected void loadContent() {
        Plan plan = getPlan();
        StringBuilder html = new StringBuilder("<html><body>");
        if (plan != null) {
            String start = getStartDate(plan);
            // -1 means no reminder time has been chosen yet; it is shown as a dash.
            int time = plan.getFeatures().getInt(REMINDER_TIME, -1);
            html.append("<div><a href=\"DATE\">").append(HtmlEscape.escape(localize("Plans_Start_Date"))).append(": ")
                    .append(start).append("</a></div>");
            html.append("<div><a href=\"TIME\">").append(HtmlEscape.escape(localize("Plans_Reminder_Time"))).append(": ")
                    .append(time >= 0 ? String.format(Locale.US, "%02d:%02d", time / 60, time % 60) : "-")
                    .append("</a></div>");
            // A started plan offers only stop; any other state offers only start.
            if (plan.isStarted()) {
                html.append("<div><a href=\"STOP\">").append(HtmlEscape.escape(localize("Plans_Stop"))).append("</a></div>");
            } else {
                html.append("<div><a href=\"START\">").append(HtmlEscape.escape(localize("Plans_Start"))).append("</a></div>");
            }
        }
        html.append("</body></html>");
        getWebView().loadHtml(html.toString());
    }

    @Override
    protected void handleUrl(String url) {
        String link = StringUtils.cleanLink(url);
        Plan plan = getPlan();
        if (plan == null) {
            return;
        }
        if (link.equals("DATE")) {
            getPlanHost().showPlanStartDate(plan);
        } else if (link.equals("TIME")) {
            getPlanHost().showPlanReminderTime(plan, plan.getFeatures().getInt(REMINDER_TIME, -1));
        } else if (link.equals("START")) {
            onConfirm();
        } else if (link.equals("STOP")) {
            // Stopping asks for no confirmation here; the host is then told the setup is finished.
            new PlanDatabase(requireContext(), (ScriptureReader) getAppRoot()).stopPlan(plan);
            getPlanHost().onPlanSetupFinished(plan);
        } else {
            super.handleUrl(url);
        }
    }

    /** Starts the plan with its setup and leaves the setup. */
    public void onConfirm() {
        Plan plan = getPlan();
        if (plan != null) {
            // Storing the date fixes today's default into the plan, so the start date no longer
            // moves with the calendar after the plan has started.
            plan.getFeatures().setString(START_DATE, getStartDate(plan)); // the day shown is kept
            new PlanDatabase(requireContext(), (ScriptureReader) getAppRoot()).startPlan(plan);
            getPlanHost().onPlanSetupFinished(plan);
        }
    }

    /** The plan stays as it was. */
    public void onCancel() {
        // Nothing about the plan changes; the page is only rebuilt from its current features.
        refresh();
    }
}
