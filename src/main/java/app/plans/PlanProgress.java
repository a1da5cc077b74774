/*
 * Tracks the reading being followed on a page: the plan, the current reading (which can be
 * replaced as the reader moves on) and a closed flag that only close sets. getDay finds the
 * current reading's day by scanning the plan's days in order and testing list membership.
 */
package app.plans;

import app.planmodel.Plan;
import app.planmodel.PlanDay;
import app.planmodel.PlanItem;

/**
 * The plan reading the reader is on: the page of that reading shows the plan's progress block,
 * and reading to its end (or tapping "next") marks the reading done and moves on. Closing the
 * block ends following the plan on the page.
 */
public class PlanProgress {
    private final Plan plan;
    private PlanItem currentItem;
    private boolean closed;

    public PlanProgress(Plan plan, PlanItem currentItem) {
        this.plan = plan;
        this.currentItem = currentItem;
    }

    public Plan getPlan() {
        return plan;
    }

    public PlanItem getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(PlanItem currentItem) {
        this.currentItem = currentItem;
    }

    /** The day of the plan the current reading belongs to; null if it is in none. */
    public PlanDay getDay() {
        // Days 1 through the plan's day count are tried in order, and days the plan has no object
        // for are skipped. contains relies on equals, which PlanItem does not override, so the
        // exact reading object must be in the day.
        for (int number = 1; number <= plan.getDays(); number++) {
            PlanDay day = plan.getDay(number);
            if (day != null && day.getItems().contains(currentItem)) {
                return day;
            }
        }
        return null;
    }

    /** Hides the progress block: the reading is no longer followed. */
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
