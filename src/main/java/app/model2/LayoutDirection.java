/*
 * Maps app-layout-direction setting strings to constants. Each constant keeps its string, which
 * getValue returns.
 */
package app.model2;

/**
 * The direction of the app's screens (app-layout-direction): fixed, or that of the interface
 * language or of the text.
 */
public enum LayoutDirection {
    LEFT_TO_RIGHT("ltr"),
    RIGHT_TO_LEFT("rtl"),
    FROM_INTERFACE_LANGUAGE("interface-language"),
    FROM_TEXT("text");

    private final String value;

    LayoutDirection(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** An unknown value gives LEFT_TO_RIGHT. */
    public static LayoutDirection fromValue(String value) {
        // Matching ignores case, so "RTL" gives RIGHT_TO_LEFT. A null value matches nothing and
        // falls through to LEFT_TO_RIGHT.
        for (LayoutDirection direction : values()) {
            if (direction.value.equalsIgnoreCase(value)) {
                return direction;
            }
        }
        return LEFT_TO_RIGHT;
    }
}
