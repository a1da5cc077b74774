/*
 * Maps CSS length suffixes to constants. fromString trims the text and ignores case, so " PX "
 * gives PIXELS. "17px" and null both give NONE, because the whole text must equal a suffix.
 */
package app.css;

/**
 * Length units of CSS values. fromString never gives null: text that names no unit gives NONE.
 */
public enum CssUnit {
    PIXELS("px"),
    POINTS("pt"),
    PERCENT("%"),
    RELATIVE_EM("em"),
    RELATIVE_REM("rem"),
    RELATIVE_VW("vw"),
    RELATIVE_VH("vh"),
    NONE("");

    private final String suffix;

    CssUnit(String suffix) {
        this.suffix = suffix;
    }

    public String getSuffix() {
        return suffix;
    }

    public static CssUnit fromString(String text) {
        if (text != null) {
            String unit = text.trim();
            for (CssUnit value : values()) {
                if (value != NONE && value.suffix.equalsIgnoreCase(unit)) {
                    return value;
                }
            }
        }
        return NONE;
    }
}
