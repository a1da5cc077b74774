/*
 * Two display modes, each carrying the lower-case text that getValue returns; there is no lookup
 * from text.
 */
package app.theme;

/**
 * How images or videos in the Bible text are shown.
 */
public enum DisplayMode {
    NORMAL("normal"),
    HIDDEN("hidden");

    private final String value;

    DisplayMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
