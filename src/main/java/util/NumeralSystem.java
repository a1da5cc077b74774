/*
 * Maps each numeral system to its settings string and back.
 */
package util;

/**
 * The digits numbers are written in (numeral-system element); "default" keeps the digits 0-9.
 */
public enum NumeralSystem {
    DEFAULT("default"),
    ARABIC_INDIC("arabic-indic"),
    DEVANAGARI("devanagari");

    private final String value;

    NumeralSystem(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, so "Arabic-Indic" gives ARABIC_INDIC; null or an unknown value falls
     * back to DEFAULT instead of failing.
     */
    public static NumeralSystem fromValue(String value) {
        for (NumeralSystem system : values()) {
            if (system.value.equalsIgnoreCase(value)) {
                return system;
            }
        }
        return DEFAULT;
    }
}
