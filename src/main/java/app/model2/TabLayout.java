/*
 * Two tab layouts, each holding its setting string, which fromValue matches ignoring case.
 */
package app.model2;

/**
 * How a tab lays out its icon and text: side by side or one above the other.
 */
public enum TabLayout {
    HORIZONTAL("horizontal"),
    VERTICAL("vertical");

    private final String value;

    TabLayout(String value) {
        this.value = value;
    }

    public boolean isVertical() {
        return this == VERTICAL;
    }

    public static TabLayout fromValue(String value) {
        for (TabLayout layout : values()) {
            if (layout.value.equalsIgnoreCase(value)) {
                return layout;
            }
        }
        // Unknown or null values fall back to HORIZONTAL, so fromValue never returns null.
        return HORIZONTAL;
    }
}
