/*
 * Models one font face whose descriptors are kept as a list of name and value properties, looked
 * up without regard to case. setProperty replaces an existing descriptor or appends a new one.
 * getWeight and getStyle read two of them with a "normal" default, and matches compares a
 * requested family, weight and style against those values. Several getters are aliases that return
 * the same field.
 */
package fonts;

import app.css.StyleProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * A font of the app (an @font-face rule): family, font file, optional web font file and format,
 * and further descriptors such as font-weight and font-style. A face without font-weight or
 * font-style counts as "normal".
 */
public class FontFace {

    private String family;
    private String fileName;
    private String webFileName;
    private String format;
    private boolean rtl;
    /**
     * Kept in insertion order; names are unique ignoring case, because setProperty updates a match
     * instead of adding one.
     */
    private final List<StyleProperty> properties = new ArrayList<>();

    public FontFace(String family, String fileName) {
        this.family = family;
        this.fileName = fileName;
    }

    public String getFamily() {
        return family;
    }

    public String getName() {
        return family;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFilename() {
        return fileName;
    }

    /** Path of the font file relative to the fonts root. */
    public String getFilePath() {
        return fileName;
    }

    /**
     * The web font file, or "" when there is none; with subPath it is given under "fonts/", the
     * folder that holds the fonts beside the pages.
     */
    public String getWebPath(boolean subPath) {
        if (webFileName == null || webFileName.isEmpty()) return "";
        // E.g. the web file "a.woff" gives "fonts/a.woff" with subPath and "a.woff" without.
        return subPath ? "fonts/" + webFileName : webFileName;
    }

    public String getFormat() {
        return format;
    }

    public boolean hasFormat() {
        return format != null && !format.isEmpty();
    }

    public boolean isRtl() {
        return rtl;
    }

    public List<StyleProperty> getProperties() {
        return properties;
    }

    public void setProperty(String name, String value) {
        for (StyleProperty property : properties) {
            // "Font-Weight" finds a stored "font-weight"; the stored name keeps its first
            // spelling.
            if (property.getName().equalsIgnoreCase(name)) {
                property.setValue(value);
                return;
            }
        }
        properties.add(new StyleProperty(name, value));
    }

    public String getProperty(String name) {
        for (StyleProperty property : properties) {
            if (property.getName().equalsIgnoreCase(name)) {
                return property.getValue();
            }
        }
        // Null for a descriptor that was never set; getWeight and getStyle turn that into
        // "normal".
        return null;
    }

    public String getWeight() {
        String weight = getProperty("font-weight");
        return weight == null || weight.isEmpty() ? "normal" : weight;
    }

    public String getStyle() {
        String style = getProperty("font-style");
        return style == null || style.isEmpty() ? "normal" : style;
    }

    /** Same family (ignoring case); an empty weight or style asks for "normal". */
    public boolean matches(String family, String weight, String style) {
        // E.g. a face of family "Serif" with no weight or style set matches ("serif", "", null),
        // since both sides become "normal"; a null family never matches.
        return this.family != null && this.family.equalsIgnoreCase(family)
                && getWeight().equalsIgnoreCase(weight == null || weight.isEmpty() ? "normal" : weight)
                && getStyle().equalsIgnoreCase(style == null || style.isEmpty() ? "normal" : style);
    }
}
