/*
 * Holds one palette theme as plain strings. Every field is final and has no setter, so an entry
 * never changes after ThemeManager.getThemeList builds it. Shades are kept as text such as "500",
 * so they can be handed straight to getPaletteColor.
 */
package app.style;

/**
 * A palette theme of the app: its category (a colour family, "Black" or "White"), the palette
 * family its colours come from, the primary and title shades, and the accent and control colours.
 */
public class ThemeEntry {

    private final String name;
    private final String category;
    private final String family;
    private final String shade;
    private final String titleShade;
    private final String accentColor;
    private final String controlColor;

    /**
     * Arguments follow field order; for a colour-family theme, getThemeList passes the family name
     * three times, as name, category and family.
     */
    public ThemeEntry(String name, String category, String family, String shade, String titleShade,
                      String accentColor, String controlColor) {
        this.name = name;
        this.category = category;
        this.family = family;
        this.shade = shade;
        this.titleShade = titleShade;
        this.accentColor = accentColor;
        this.controlColor = controlColor;
    }

    public String getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    public String getFamily() {
        return family;
    }

    public String getShade() {
        return shade;
    }

    public String getTitleShade() {
        return titleShade;
    }

    public String getAccentColor() {
        return accentColor;
    }

    public String getControlColor() {
        return controlColor;
    }
}
