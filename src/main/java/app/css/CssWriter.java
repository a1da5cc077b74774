/*
 * Copies the given properties into a private rule with an empty selector. Names can then be
 * removed, and the rest is written through CssRule.toCss; a null list gives an empty result.
 */
package app.css;

import java.util.List;

/**
 * Writes a set of declarations as CSS text. It works on its own copy, so remove leaves the given
 * list unchanged.
 */
public class CssWriter {

    private final CssRule rule = new CssRule("");

    public CssWriter(List<StyleProperty> properties) {
        if (properties != null) {
            for (StyleProperty property : properties) {
                // setProperty merges names that differ only in case, keeping the first position
                // and the last value.
                rule.setProperty(property.getName(), property.getValue());
            }
        }
    }

    public void remove(String name) {
        rule.removeProperty(name);
    }

    public String format(CssFormat format) {
        return rule.toCss(format);
    }
}
