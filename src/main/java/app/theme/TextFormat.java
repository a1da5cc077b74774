/*
 * Maps the caller-type setting strings to formats, and gives each format a fallback symbol.
 */
package app.theme;

/**
 * How the callers of footnotes and cross references are shown ("footnote-caller-type",
 * "crossref-caller-type"): as written in the text ("+" giving a letter, "-" none), as letters
 * a, b, c ..., as one symbol, or as a sequence of symbols in turn.
 */
public enum TextFormat {
    /**
     * Only DEFAULT has a fallback symbol, "*". The other formats carry an empty one.
     */
    DEFAULT("default", "*"),
    ABC("abc", ""),
    CUSTOM_SYMBOL("symbol", ""),
    CUSTOM_SEQUENCE("sequence", "");

    private final String value;
    private final String symbol;

    TextFormat(String value, String symbol) {
        this.value = value;
        this.symbol = symbol;
    }

    public String getValue() {
        return value;
    }

    /** The symbol used when the custom symbol setting is empty. */
    public String getSymbol() {
        return symbol;
    }

    /** The format of that value; an unknown value gives DEFAULT. */
    public static TextFormat fromValue(String value) {
        // Matching ignores case, so "ABC" and "abc" both give ABC and "Symbol" gives
        // CUSTOM_SYMBOL. A null never matches, so it falls through to DEFAULT.
        for (TextFormat format : values()) {
            if (format.value.equalsIgnoreCase(value)) {
                return format;
            }
        }
        return DEFAULT;
    }
}
