/*
 * Stores a selector and its declarations as an ordered list of StyleProperty, with name lookups
 * that ignore case. Declarations come in through setDeclarations or setProperty, which replace an
 * existing value in place, so the written order stays the order of first setting. Every toCss form
 * goes through appendDeclarations, which passes each value through resolveColors before writing
 * it; with no ColorScheme the values are written unchanged. Several getters and setters are plain
 * aliases of getProperty and setProperty.
 */
package app.css;

import app.colors.ColorScheme;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A CSS rule: a selector and its declarations in the order they were set. Values keep colour names
 * (e.g. "TextColor") as written; the toCss forms that take a ColorScheme write them resolved for
 * the given colour theme.
 */
public class CssRule {

    /**
     * Matches identifier-like words: a letter, then letters, digits or underscores. In "1px solid
     * TextColor" the words found are "px", "solid" and "TextColor", and each is checked against
     * the scheme.
     */
    private static final Pattern WORD = Pattern.compile("[A-Za-z][A-Za-z0-9_]*");
    /**
     * Captures an optional minus sign and the digits at the start of a value, after any leading
     * spaces, so " -4em" gives -4.
     */
    private static final Pattern LEADING_INT = Pattern.compile("^\\s*(-?\\d+)");

    private String selector;
    private final List<StyleProperty> properties = new ArrayList<>();

    public CssRule(String selector) {
        this.selector = selector;
    }

    /** Declarations as in a style sheet, e.g. "color: red; margin: 0". */
    public CssRule(String selector, String declarations) {
        this.selector = selector;
        setDeclarations(declarations);
    }

    /**
     * Each property is rebuilt as a new StyleProperty, so setValue on the copy does not change the
     * source rule.
     */
    public CssRule(CssRule copy) {
        this.selector = copy.getSelector();
        for (StyleProperty property : copy.getProperties()) {
            properties.add(new StyleProperty(property.getName(), property.getValue()));
        }
    }

    public String getSelector() {
        return selector;
    }

    /** A class selector names a class, alone or on div, span or p: ".x", "div.x", "span.x y". */
    public boolean isClassSelector() {
        // Matches by prefix only: "p.note" and ".a b" count, "h1.x" does not, and a null selector
        // gives false.
        return selector != null && (selector.startsWith(".") || selector.startsWith("div.")
                || selector.startsWith("span.") || selector.startsWith("p."));
    }

    public List<StyleProperty> getProperties() {
        return properties;
    }

    /**
     * Names are compared ignoring case, so "Color" finds a property stored as "color"; the first
     * match wins.
     */
    private StyleProperty findProperty(String name) {
        for (StyleProperty property : properties) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property;
            }
        }
        return null;
    }

    public boolean hasProperty(String name) {
        return findProperty(name) != null;
    }

    /** The value as written, or "" when the rule does not set the property. */
    public String getProperty(String name) {
        StyleProperty property = findProperty(name);
        // A property whose value is null also reads as "".
        return property != null && property.getValue() != null ? property.getValue() : "";
    }

    public String getString(String name) {
        return getProperty(name);
    }

    public String getValue(String name) {
        return getProperty(name);
    }

    public String get(String name) {
        return getProperty(name);
    }

    /** The leading whole number of the value ("17px" gives 17), or 0 when there is none. */
    public int getInt(String name) {
        // For "17px" the group is "17"; for "auto" or an empty value nothing matches and 0 is
        // returned. Digits too large for an int make parseInt throw NumberFormatException.
        Matcher m = LEADING_INT.matcher(getProperty(name));
        return m.find() ? Integer.parseInt(m.group(1)) : 0;
    }

    public int getIntProperty(String name) {
        return getInt(name);
    }

    /** Replaces the value of a property already set, in its place; otherwise adds it last. */
    public void setProperty(String name, String value) {
        // An existing property keeps both its position and the spelling of its name. Setting
        // "margin" again after "color" therefore leaves "color" first.
        StyleProperty property = findProperty(name);
        if (property != null) {
            property.setValue(value);
        } else {
            properties.add(new StyleProperty(name, value));
        }
    }

    public void set(String name, String value) {
        setProperty(name, value);
    }

    public void removeProperty(String name) {
        StyleProperty property = findProperty(name);
        if (property != null) {
            properties.remove(property);
        }
    }

    /** Sets each "name: value" of a declaration block; empty parts and parts without ':' are skipped. */
    public void setDeclarations(String declarations) {
        // With null there is nothing to set, and the existing properties stay as they are.
        if (declarations == null) return;
        // For "color: red;; margin" the parts are "color: red", "" and " margin"; only the first
        // has a colon, so only it is set.
        for (String part : declarations.split(";")) {
            int colon = part.indexOf(':');
            // A colon at position 0 means there is no name, so that part is dropped. The part is
            // split at the first colon only, so "background: url(a:b)" keeps "url(a:b)" as its
            // value.
            if (colon > 0) {
                String name = part.substring(0, colon).trim();
                String value = part.substring(colon + 1).trim();
                if (!name.isEmpty()) {
                    setProperty(name, value);
                }
            }
        }
    }

    /** The declarations with values as written. */
    public String toCss(CssFormat format) {
        // A null scheme and theme make resolveColors return each value unchanged.
        return toCss(null, null, format);
    }

    /** The declarations, each colour name of the scheme written as its colour for the theme. */
    public String toCss(ColorScheme colors, String theme, CssFormat format) {
        StringBuilder sb = new StringBuilder();
        appendDeclarations(sb, colors, theme, format);
        return sb.toString();
    }

    /** The whole rule (selector and block), built in sb, which is cleared first. */
    public String toCss(ColorScheme colors, String theme, CssFormat format, StringBuilder sb) {
        // The caller's builder may still hold earlier output, so it is emptied before the rule is
        // written.
        sb.setLength(0);
        sb.append(selector);
        // With one declaration "a: b", SINGLE_LINE gives "sel { a: b; }", while MULTI_LINE gives
        // "sel {", the indented line "    a: b;" and then "}".
        sb.append(format == CssFormat.MULTI_LINE ? " {\n" : " { ");
        appendDeclarations(sb, colors, theme, format);
        sb.append("}");
        return sb.toString();
    }

    public String render(ColorScheme colors, String theme, CssFormat format, StringBuilder sb) {
        return toCss(colors, theme, format, sb);
    }

    private void appendDeclarations(StringBuilder sb, ColorScheme colors, String theme, CssFormat format) {
        for (StyleProperty property : properties) {
            String value = resolveColors(property.getValue(), colors, theme);
            if (format == CssFormat.MULTI_LINE) {
                // Every declaration ends with ';', the last one included, followed by a newline or
                // a space.
                sb.append("    ").append(property.getName()).append(": ").append(value).append(";\n");
            } else {
                sb.append(property.getName()).append(": ").append(value).append("; ");
            }
        }
    }

    /** Each word of the value that names a colour of the scheme is replaced by that colour. */
    public static String resolveColors(String value, ColorScheme colors, String theme) {
        // A null value returns null, and with no scheme nothing is resolved.
        if (value == null || colors == null) return value;
        Matcher m = WORD.matcher(value);
        // appendReplacement and appendTail copy the text between matches unchanged, so only the
        // matched words can change.
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            String word = m.group();
            // A word the scheme does not have is kept. A scheme colour that comes back null or
            // empty also leaves the word as written.
            String color = colors.hasSetting(word) ? colors.getColor(word, theme) : word;
            // quoteReplacement stops a '$' or '\' in the colour from being read as a group
            // reference.
            m.appendReplacement(out, Matcher.quoteReplacement(color != null && !color.isEmpty() ? color : word));
        }
        m.appendTail(out);
        return out.toString();
    }
}
