/*
 * Chooses the layout CssRule uses when it writes its declarations out as text.
 */
package app.css;

/**
 * How CSS declarations are written: all on one line, or one declaration per line inside an
 * indented block.
 */
public enum CssFormat {
    SINGLE_LINE,
    MULTI_LINE
}
