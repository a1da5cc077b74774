/*
 * An ordered list of CssStyle whose selector lookups match exactly and case-sensitively, unlike
 * property names inside a rule.
 */
package app.css;

import java.util.ArrayList;

/**
 * A style sheet: styles in the order they are written. Lookups give the first style with the
 * selector; add always appends, so a later rule for the same selector overrides in the CSS.
 */
public class StyleList extends ArrayList<CssStyle> {

    /**
     * The declarations are parsed by CssStyle's constructor, and the new style is returned so
     * callers can set more on it.
     */
    public CssStyle add(String selector, String declarations) {
        CssStyle style = new CssStyle(selector, declarations);
        add(style);
        return style;
    }

    public CssStyle addStyle(String selector, String declarations) {
        return add(selector, declarations);
    }

    /** The first style with this selector, or null. */
    public CssStyle find(String selector) {
        for (CssStyle style : this) {
            // Styles with a null selector are skipped, and a null argument never matches.
            if (style.getSelector() != null && style.getSelector().equals(selector)) {
                return style;
            }
        }
        return null;
    }

    public CssStyle styleOf(String selector) {
        return find(selector);
    }

    public CssRule findRule(String selector) {
        return find(selector);
    }

    public CssRule getRule(String selector) {
        return find(selector);
    }

    /**
     * An empty style is appended only when none has the selector, so repeated calls return the
     * same object.
     */
    public CssStyle getOrCreate(String selector) {
        CssStyle style = find(selector);
        if (style == null) {
            style = new CssStyle(selector);
            add(style);
        }
        return style;
    }
}
