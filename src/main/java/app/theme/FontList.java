/*
 * Carries a name, a list of font families and a scope saying which fonts the list covers. The font
 * list is created on first access, so getFonts never returns null and callers can add to it
 * directly.
 */
package app.theme;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class FontList {

    private String name;
    private List fonts;
    private FontScope fontScope;

    public String getName() {
        return name;
    }

    public List getFonts() {
        if (fonts == null) {
            fonts = new ArrayList();
        }
        return fonts;
    }

    /** The font families named for the book or collection. */
    public List<String> getFamilies() {
        // Returns the same live list as getFonts, seen as strings through an unchecked conversion.
        return getFonts();
    }

    public FontScope getFontScope() {
        return fontScope;
    }

    public boolean hasName() {
        return StringUtils.isNotEmpty(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFontScope(FontScope fontScope) {
        this.fontScope = fontScope;
    }
}
