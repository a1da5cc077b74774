/*
 * Lists the four things audio can do at the end of a page, each tied to the string value it is
 * stored under. fromValue maps a stored value back by exact comparison.
 */
package app.playback;

/**
 * What audio does at the end of a page: stop, go on to the next page, repeat the selection or
 * repeat the page.
 */
public enum RepeatMode {
    REPEAT_OFF_STOP_AT_END_OF_PAGE("stop"),
    REPEAT_OFF_CONTINUE_TO_NEXT_PAGE("continue"),
    REPEAT_SELECTION("repeat-selection"),
    REPEAT_PAGE("repeat-page");

    private final String value;

    RepeatMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** Null or an unknown value gives null. */
    public static RepeatMode fromValue(String value) {
        for (RepeatMode mode : values()) {
            // Matching is case-sensitive, unlike BackgroundType.fromValue, so a value that differs
            // only in case gives null.
            if (mode.value.equals(value)) {
                return mode;
            }
        }
        return null;
    }
}
