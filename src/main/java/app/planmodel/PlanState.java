/*
 * Lists the four stages of a reading plan, each tied to the lower-case name stored for it.
 * fromName maps a stored name back by exact, case-sensitive comparison, and gives null for a null
 * or unknown name.
 */
package app.planmodel;

/**
 * Where the user is with a reading plan; the name is what the plan database stores.
 */
public enum PlanState {
    AVAILABLE("available"),
    STARTED("started"),
    STOPPED("stopped"),
    COMPLETED("completed");

    private final String name;

    PlanState(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The state stored under that name; null for any other name. */
    public static PlanState fromName(String name) {
        for (PlanState state : values()) {
            if (state.name.equals(name)) {
                return state;
            }
        }
        return null;
    }
}
