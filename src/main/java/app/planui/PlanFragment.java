/*
 * Shows one day of a reading plan as an HTML page and turns taps on it into calls on the hosting
 * activity, which must implement PlansFragment.OnPlanListener. The plan is looked up by id in the
 * reader's plan list and loaded through the app's data source the first time it is used. Both
 * loadContent and handleUrl resolve the day through getDay, so an "R-n" link indexes into the same
 * list the page was built from, as long as the readings' state has not changed in between.
 */
package app.planui;

import android.os.Bundle;

import java.util.List;

import app.audiobook.ui.HtmlPageFragment;
import app.main.AiAppBase;
import app.planmodel.Plan;
import app.planmodel.PlanDay;
import app.planmodel.PlanItem;
import app.plans.PlansFragment;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;
import app.util.StringUtils;

/**
 * One day of a reading plan: its readings, each a link that opens it ("R-n"), and a link to the
 * plan's setup ("SETUP"). Day -1 is the first day with a reading not yet read.
 */
public class PlanFragment extends HtmlPageFragment {
    private String planId;
    private int day;

    public static PlanFragment newInstance(String planId, int day) {
        PlanFragment fragment = new PlanFragment();
        Bundle arguments = new Bundle();
        arguments.putString("plan-id", planId);
        arguments.putInt("plan-day", day);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    protected void readFragmentArgs() {
        Bundle arguments = getArguments();
        planId = arguments != null ? arguments.getString("plan-id", "") : "";
        // Missing arguments leave an empty id and day -1, which asks getDay for the first day with
        // an unread reading.
        day = arguments != null ? arguments.getInt("plan-day", -1) : -1;
    }

    private Plan getPlan() {
        ScriptureReader library = (ScriptureReader) getAppRoot();
        Plan plan = library.getPlans().findById(planId);
        // Loading happens only for a plan that is not loaded yet; a loaded plan is returned as it
        // is.
        if (plan != null && !plan.isLoaded()) {
            try {
                ((AiAppBase) requireActivity().getApplication()).getDataSource().loadPlan(plan);
            } catch (IllegalStateException e) {
                // A file the definition names is missing from the assets.
                showMessage(formatLocalized("File_Not_Found", plan.getText().trim()));
                // A failed load shows a message and gives null, so the page stays empty and its
                // links do nothing.
                return null;
            }
        }
        return plan;
    }

    /** The day on show: the one asked for, else the first with an unread reading, else day 1. */
    private PlanDay getDay(Plan plan) {
        // A positive day number is used as it is, and plan.getDay decides what a number past the
        // plan's end gives; loadContent shows no heading or readings when that result is null.
        if (day > 0) {
            return plan.getDay(day);
        }
        // Example: with days 1 and 2 fully read and day 3 holding an unread reading, day 3 is
        // shown. With every reading done, the page falls back to day 1.
        for (int number = 1; number <= plan.getDays(); number++) {
            PlanDay planDay = plan.getDay(number);
            if (planDay != null) {
                for (PlanItem item : planDay.getItems()) {
                    if (!item.isCompleted()) {
                        return planDay;
                    }
                }
            }
        }
        return plan.getDay(1);
    }

    public void refresh() {
        loadContent();
    }

    @Override
    protected void loadContent() {
        Plan plan = getPlan();
        StringBuilder html = new StringBuilder("<html><body>");
        if (plan != null) {
            PlanDay planDay = getDay(plan);
            if (planDay != null) {
                html.append("<h2>").append(HtmlEscape.escape(formatLocalized("Plans_Day", planDay.getDayNumber())))
                        .append("</h2>");
                List<PlanItem> items = planDay.getItems();
                ScriptureReader library = (ScriptureReader) getAppRoot();
                for (int i = 0; i < items.size(); i++) {
                    PlanItem item = items.get(i);
                    // The position i becomes the link "R-i", which handleUrl maps back to the
                    // reading; a completed reading also gets the "completed" class.
                    html.append("<div class=\"plan-reading").append(item.isCompleted() ? " completed" : "")
                            .append("\"><a href=\"R-").append(i).append("\">")
                            .append(HtmlEscape.escape(library.formatReferenceWith(library.getSelectedBook(), item.getReference(), false)))
                            .append("</a></div>");
                }
            }
            // The setup link is added whenever the plan exists, even when no day could be found.
            html.append("<div class=\"plan-setup\"><a href=\"SETUP\">")
                    .append(HtmlEscape.escape(localize("Plans_Setup"))).append("</a></div>");
        }
        html.append("</body></html>");
        getWebView().loadHtml(html.toString());
    }

    @Override
    protected void handleUrl(String url) {
        String link = StringUtils.cleanLink(url);
        PlansFragment.OnPlanListener host = (PlansFragment.OnPlanListener) requireActivity();
        Plan plan = getPlan();
        if (plan == null) {
            return;
        }
        if (link.equals("SETUP")) {
            host.showPlanSetup(plan);
        } else if (link.startsWith("R-")) {
            PlanDay planDay = getDay(plan);
            // The index is checked against the current day's readings, so a link whose index lies
            // outside them is ignored.
            int index = StringUtils.parseInt(link.substring(2));
            if (planDay != null && index >= 0 && index < planDay.getItems().size()) {
                host.onPlanReadingSelected(plan, planDay.getItems().get(index));
            }
        } else {
            // Any other link goes to the base page's own handling.
            super.handleUrl(url);
        }
    }
}
