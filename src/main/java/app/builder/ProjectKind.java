package app.builder;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Kinds of app builder projects.
 */
public enum ProjectKind {
    SAB("SAB", "Scripture App Builder"),
    RAB("RAB", "Reading App Builder"),
    DAB("DAB", "Dictionary App Builder"),
    KAB("KAB", "Keyboard App Builder");

    /**
     * Lookup by short code or display name.
     */
    private static final Map lookup = new HashMap();

    private final String code;
    private final String displayName;

    /**
     * Registers each enum value under both identifiers.
     */
    static {
        // Runs after every constant is built. Codes and display names share one map, so a code
        // equal to another kind's display name would overwrite its entry.
        Iterator it = EnumSet.allOf(ProjectKind.class).iterator();

        while (it.hasNext()) {
            ProjectKind pk = (ProjectKind)it.next();
            lookup.put(pk.getCode(), pk);
            lookup.put(pk.getDisplayName(), pk);
        }

    }

    ProjectKind(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /**
     * Returns the kind with the given code or display name, or null.
     */
    public static ProjectKind fromCode(String s) {
        // Matches either form, case-sensitively; null or unknown input gives null.
        return s != null ? (ProjectKind)lookup.get(s) : null;
    }

    public String getCode() {
        return this.code;
    }

    public String getDisplayName() {
        return this.displayName;
    }
}
