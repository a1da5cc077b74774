/*
 * Lists the tab display styles together with the setting strings that name them.
 */
package app.theme;

/**
 * What a tab shows: its text, its icon or both.
 */
public enum TabStyle {
    TEXT("text"),
    IMAGE("image"),
    BOTH("both");

    private final String value;

    TabStyle(String value) {
        this.value = value;
    }

    /**
     * Matching ignores case, so "Both" gives BOTH. A null or unknown string matches no style and
     * gives TEXT.
     */
    public static TabStyle fromValue(String value) {
        for (TabStyle style : values()) {
            if (style.value.equalsIgnoreCase(value)) {
                return style;
            }
        }
        return TEXT;
    }
}
