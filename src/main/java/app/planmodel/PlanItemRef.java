/*
 * Bundles a reading with the plan and day it belongs to, so one value can be passed where all
 * three are needed. The three links are fixed at construction and are never checked against each
 * other.
 */
package app.planmodel;

/**
 * A reading of a plan together with its plan and day.
 */
public class PlanItemRef {

    private final Plan plan;
    private final PlanDay day;
    private final PlanItem item;

    public PlanItemRef(Plan plan, PlanDay day, PlanItem item) {
        this.plan = plan;
        this.day = day;
        this.item = item;
    }

    public Plan getPlan() {
        return plan;
    }

    public PlanDay getDay() {
        return day;
    }

    public PlanItem getItem() {
        return item;
    }
}
