/*
 * Lists the ways verse numbers can be shown, together with the setting strings that name them.
 */
package app.theme;

/**
 * How verse numbers are shown in the text.
 */
public enum VerseNumberStyle {
    NORMAL("normal"),
    SUPERSCRIPT("superscript"),
    HIDDEN("hidden"),
    END_OF_AYAH("end-of-ayah");

    private final String value;

    VerseNumberStyle(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "End-Of-Ayah" gives END_OF_AYAH. A null or unknown string gives
     * NORMAL.
     */
    public static VerseNumberStyle fromValue(String value) {
        for (VerseNumberStyle style : values()) {
            if (style.value.equalsIgnoreCase(value)) {
                return style;
            }
        }
        return NORMAL;
    }
}
