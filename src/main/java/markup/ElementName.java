/*
 * Pairs each renamable element with its name in the app definition and an optional alternate name.
 * Both constants pass null as the alternate name, so for each one hasAlternateName is false and
 * getAlternateName returns null.
 */
package markup;

/**
 * Elements of the app definition whose name a writer may change: a setting ("feature") and a
 * style declaration ("property"). An element with an alternate name is written under it when
 * publishing.
 */
public enum ElementName {
    FEATURE("feature", null),
    STYLE_DECL("property", null);

    private final String name;
    private final String alternateName;

    ElementName(String name, String alternateName) {
        this.name = name;
        this.alternateName = alternateName;
    }

    public String getName() {
        return name;
    }

    public boolean hasAlternateName() {
        return alternateName != null;
    }

    public String getAlternateName() {
        return alternateName;
    }
}
