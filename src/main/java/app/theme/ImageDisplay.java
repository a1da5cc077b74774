/*
 * Converts between the setting's text and the two image display choices.
 */
package app.theme;

/**
 * Whether the images of the text are shown ("display-images-in-bible-text").
 */
public enum ImageDisplay {
    NORMAL("normal"),
    HIDDEN("hidden");

    private final String value;

    ImageDisplay(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The display of that value; an unknown value shows the images. */
    public static ImageDisplay fromValue(String value) {
        // Matching ignores case, so "Hidden" hides the images. A null or unknown value such as
        // "off" matches nothing and falls through to NORMAL.
        for (ImageDisplay display : values()) {
            if (display.value.equalsIgnoreCase(value)) {
                return display;
            }
        }
        return NORMAL;
    }
}
