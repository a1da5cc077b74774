/*
 * Renders one tab of the plans screen as a complete HTML page from the reader's plan list. Only
 * plans whose state is in the given set are kept, in list order. Titles are taken in the reader's
 * current language and escaped, as are the ids placed in the "P-" links. For a started plan, two
 * helper passes over the plan's days count the completed readings and all readings, giving a "done
 * / total" line.
 */
package app.plans;

import java.util.EnumSet;

import app.planmodel.Plan;
import app.planmodel.PlanDay;
import app.planmodel.PlanItem;
import app.planmodel.PlanState;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;

/**
 * The page of a tab of the plans screen: the plans in the tab's states, each a "P-<id>" link
 * with its title, its length in days and, for a started plan, the readings done.
 */
public class PlansPageBuilder {
    private final ScriptureReader reader;

    public PlansPageBuilder(ScriptureReader reader) {
        this.reader = reader;
    }

    public String buildPlansPage(EnumSet<PlanState> states) {
        // The reader's chosen language, else the app definition's interface language
        String language = reader.getSettings().getLanguage().getCode();
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head>");
        html.append("<body class=\"plans\">");
        // A plan in none of the chosen states is left out entirely, so an empty set gives a page
        // with an empty body.
        for (Plan plan : reader.getPlans()) {
            if (states.contains(plan.getState())) {
                html.append("<div class=\"plan\"><a href=\"P-").append(HtmlEscape.escape(plan.getId())).append("\">");
                html.append("<div class=\"plan-title\">").append(HtmlEscape.escape(plan.getTitle().getText(language))).append("</div>");
                // The day count is appended as a number, so it needs no escaping.
                html.append("<div class=\"plan-days\">").append(plan.getDays()).append("</div>");
                if (plan.getState() == PlanState.STARTED) {
                    // Example: a started plan of 3 days with 2 readings each, 4 of them read,
                    // shows "4 / 6".
                    html.append("<div class=\"plan-progress\">").append(completedCount(plan)).append(" / ").append(itemCount(plan)).append("</div>");
                }
                html.append("</a></div>");
            }
        }
        html.append("</body></html>");
        return html.toString();
    }

    private static int itemCount(Plan plan) {
        int count = 0;
        for (int number = 1; number <= plan.getDays(); number++) {
            PlanDay day = plan.getDay(number);
            // Day numbers for which the plan has no day object count as zero readings.
            count += day != null ? day.getItems().size() : 0;
        }
        return count;
    }

    private static int completedCount(Plan plan) {
        int count = 0;
        for (int number = 1; number <= plan.getDays(); number++) {
            PlanDay day = plan.getDay(number);
            // Missing days are skipped here too, so the count of done readings can never exceed
            // the total counted by itemCount.
            if (day != null) {
                for (PlanItem item : day.getItems()) {
                    if (item.isCompleted()) {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}
