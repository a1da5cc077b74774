/*
 * Holds the app's reading plans as a list looked up by id, together with a settings catalog for
 * the plans section and a flag that stays true until saved progress has been read back.
 * getOrCreate and findById both scan in list order for the first plan with an equal id; only
 * getOrCreate adds a missing plan.
 */
package app.planmodel;

import app.model2.Catalog;

import java.util.ArrayList;

/**
 * The reading plans of the app, with the settings of the plans section.
 */
public class PlanList extends ArrayList<Plan> {
    private final Catalog settings = new Catalog();
    private boolean needsRestore = true;

    public Catalog getSettings() {
        return settings;
    }

    public Plan getOrCreate(String id) {
        for (Plan plan : this) {
            if (plan.getId().equals(id)) {
                return plan;
            }
        }
        // A plan is appended only when none matched, so repeated calls with the same id return the
        // same object.
        Plan plan = new Plan(id);
        add(plan);
        return plan;
    }

    /** The plan of that id; null when there is none. */
    public Plan findById(String id) {
        for (Plan plan : this) {
            if (plan.getId().equals(id)) {
                return plan;
            }
        }
        return null;
    }

    public boolean hasPlansInState(PlanState state) {
        for (Plan plan : this) {
            if (plan.getState() == state) {
                return true;
            }
        }
        return false;
    }

    /** True until the plans' saved progress has been read back (PlanDatabase.restorePlans). */
    public boolean needsRestore() {
        return needsRestore;
    }

    public void setNeedsRestore(boolean needsRestore) {
        this.needsRestore = needsRestore;
    }
}
