/*
 * Maps the type attribute of a marker style to a StyleType; each constant carries the lower-case
 * word the definition writes.
 */
package app.style;

/**
 * Type of a marker style, as written in the type attribute of the app definition.
 * fromValue gives null for a value that names no type.
 */
public enum StyleType {
    CHARACTER_STYLE("character"),
    PARAGRAPH_STYLE("paragraph"),
    NOTE_STYLE("note"),
    MILESTONE_STYLE("milestone");

    private final String code;

    StyleType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The value is trimmed and compared ignoring case, so " Note " gives NOTE_STYLE, while null
     * returns null without searching.
     */
    public static StyleType fromValue(String value) {
        if (value != null) {
            for (StyleType type : values()) {
                if (type.code.equalsIgnoreCase(value.trim())) {
                    return type;
                }
            }
        }
        return null;
    }
}
