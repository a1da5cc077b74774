/*
 * Maps each reading layout to the text code used for it, and back, with SINGLE_PANE as the
 * fallback.
 */
package app.booklist;

/**
 * The reading layouts: one book, two books side by side, or two books verse by verse.
 */
public enum DataSource {
    SINGLE_PANE("single-pane"),
    TWO_PANE("two-pane"),
    VERSE_BY_VERSE("verse-by-verse");

    private final String value;

    DataSource(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }

    /**
     * An unknown value gives SINGLE_PANE.
     */
    public static DataSource fromValue(String value) {
        for (DataSource mode : values()) {
            // The match ignores case, so "Two-Pane" gives TWO_PANE; a null value matches nothing
            // and gives SINGLE_PANE.
            if (mode.value.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return SINGLE_PANE;
    }

    public static DataSource fromCode(String code) {
        return fromValue(code);
    }
}
