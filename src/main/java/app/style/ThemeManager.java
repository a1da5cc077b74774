/*
 * Looks up colours in a fixed table of colour families and shades, mixing the two neighbouring
 * shades for a shade that lies between them, and builds the palette themes from the same table.
 * The lower-cased lookup map and the theme list are each built on first use inside a synchronized
 * method and then kept, so every caller shares one instance. Building the theme list calls
 * getPaletteColor for each family's accent, which in turn reads the lookup map. The remaining
 * helpers act on a ThemeTarget's colour themes and on a ColorScheme.
 */
package app.style;

import app.colors.ColorItem;
import app.colors.ColorScheme;
import app.theme.ThemeTarget;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The colour palette (Material colour families, shades 50 to 900), the palette themes built on it,
 * and the helpers that set up an app's colour themes.
 */
public abstract class ThemeManager {

    /** The palette themes, looked up by name ignoring case. */
    public static class ThemeList extends ArrayList<ThemeEntry> {
        /**
         * Returns the first theme whose name matches ignoring case; a null name or no match gives
         * null.
         */
        public ThemeEntry findTheme(String name) {
            if (name != null) {
                for (ThemeEntry theme : this) {
                    if (theme.getName().equalsIgnoreCase(name)) {
                        return theme;
                    }
                }
            }
            return null;
        }
    }

    /**
     * SHADES[i] is the shade of PALETTE column i + 1, because column 0 holds the family name, so
     * the two arrays must stay in step.
     */
    private static final int[] SHADES = {50, 100, 200, 300, 400, 500, 600, 700, 800, 900};

    // family, then the colours of shades 50, 100, 200 ... 900
    private static final String[][] PALETTE = {
        {"Red", "#FFEBEE", "#FFCDD2", "#EF9A9A", "#E57373", "#EF5350", "#F44336", "#E53935", "#D32F2F", "#C62828", "#B71C1C"},
        {"Pink", "#FCE4EC", "#F8BBD0", "#F48FB1", "#F06292", "#EC407A", "#E91E63", "#D81B60", "#C2185B", "#AD1457", "#880E4F"},
        {"Purple", "#F3E5F5", "#E1BEE7", "#CE93D8", "#BA68C8", "#AB47BC", "#9C27B0", "#8E24AA", "#7B1FA2", "#6A1B9A", "#4A148C"},
        {"Deep Purple", "#EDE7F6", "#D1C4E9", "#B39DDB", "#9575CD", "#7E57C2", "#673AB7", "#5E35B1", "#512DA8", "#4527A0", "#311B92"},
        {"Indigo", "#E8EAF6", "#C5CAE9", "#9FA8DA", "#7986CB", "#5C6BC0", "#3F51B5", "#3949AB", "#303F9F", "#283593", "#1A237E"},
        {"Blue", "#E3F2FD", "#BBDEFB", "#90CAF9", "#64B5F6", "#42A5F5", "#2196F3", "#1E88E5", "#1976D2", "#1565C0", "#0D47A1"},
        {"Light Blue", "#E1F5FE", "#B3E5FC", "#81D4FA", "#4FC3F7", "#29B6F6", "#03A9F4", "#039BE5", "#0288D1", "#0277BD", "#01579B"},
        {"Cyan", "#E0F7FA", "#B2EBF2", "#80DEEA", "#4DD0E1", "#26C6DA", "#00BCD4", "#00ACC1", "#0097A7", "#00838F", "#006064"},
        {"Teal", "#E0F2F1", "#B2DFDB", "#80CBC4", "#4DB6AC", "#26A69A", "#009688", "#00897B", "#00796B", "#00695C", "#004D40"},
        {"Green", "#E8F5E9", "#C8E6C9", "#A5D6A7", "#81C784", "#66BB6A", "#4CAF50", "#43A047", "#388E3C", "#2E7D32", "#1B5E20"},
        {"Light Green", "#F1F8E9", "#DCEDC8", "#C5E1A5", "#AED581", "#9CCC65", "#8BC34A", "#7CB342", "#689F38", "#558B2F", "#33691E"},
        {"Lime", "#F9FBE7", "#F0F4C3", "#E6EE9C", "#DCE775", "#D4E157", "#CDDC39", "#C0CA33", "#AFB42B", "#9E9D24", "#827717"},
        {"Yellow", "#FFFDE7", "#FFF9C4", "#FFF59D", "#FFF176", "#FFEE58", "#FFEB3B", "#FDD835", "#FBC02D", "#F9A825", "#F57F17"},
        {"Amber", "#FFF8E1", "#FFECB3", "#FFE082", "#FFD54F", "#FFCA28", "#FFC107", "#FFB300", "#FFA000", "#FF8F00", "#FF6F00"},
        {"Orange", "#FFF3E0", "#FFE0B2", "#FFCC80", "#FFB74D", "#FFA726", "#FF9800", "#FB8C00", "#F57C00", "#EF6C00", "#E65100"},
        {"Deep Orange", "#FBE9E7", "#FFCCBC", "#FFAB91", "#FF8A65", "#FF7043", "#FF5722", "#F4511E", "#E64A19", "#D84315", "#BF360C"},
        {"Brown", "#EFEBE9", "#D7CCC8", "#BCAAA4", "#A1887F", "#8D6E63", "#795548", "#6D4C41", "#5D4037", "#4E342E", "#3E2723"},
        {"Grey", "#FAFAFA", "#F5F5F5", "#EEEEEE", "#E0E0E0", "#BDBDBD", "#9E9E9E", "#757575", "#616161", "#424242", "#212121"},
        {"Blue Grey", "#ECEFF1", "#CFD8DC", "#B0BEC5", "#90A4AE", "#78909C", "#607D8B", "#546E7A", "#455A64", "#37474F", "#263238"},
    };

    private static Map<String, String[]> palette;
    private static ThemeList themeList;

    /**
     * Keys are the lower-cased family names, so every lookup must lower-case too; the
     * LinkedHashMap keeps the table's order.
     */
    private static synchronized Map<String, String[]> getPalette() {
        if (palette == null) {
            palette = new LinkedHashMap<>();
            for (String[] row : PALETTE) {
                palette.put(row[0].toLowerCase(), row);
            }
        }
        return palette;
    }

    /**
     * The colour of a family at a shade. A shade between two palette shades is mixed from them
     * (75 lies halfway between 50 and 100). The fallback is returned for an unknown family, a
     * shade that is not a number, or one outside 50 to 900.
     */
    public static String getPaletteColor(String family, String shade, String fallback) {
        // Trimming and lower-casing the family lets " light blue " find the "Light Blue" row.
        String[] row = family != null ? getPalette().get(family.trim().toLowerCase()) : null;
        int value;
        // A null shade throws on trim and a non-number throws on parse; both are caught and give
        // the fallback.
        try {
            value = Integer.parseInt(shade.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
        if (row == null || value < SHADES[0] || value > SHADES[SHADES.length - 1]) {
            return fallback;
        }
        // Scans the shades upward: an exact match returns its column, and the first larger shade
        // means the value lies between that shade and the one before it. For shade 75, at i = 1
        // shade 100 exceeds it, so row[1] (shade 50) and row[2] (shade 100) are mixed with part
        // (75 - 50) / (100 - 50) = 0.5. At i = 0 the mix is never reached, because 50 is the
        // lowest value allowed through.
        for (int i = 0; i < SHADES.length; i++) {
            if (SHADES[i] == value) {
                return row[i + 1];
            }
            if (SHADES[i] > value) {
                return mix(row[i], row[i + 1], (double) (value - SHADES[i - 1]) / (SHADES[i] - SHADES[i - 1]));
            }
        }
        return fallback;
    }

    /**
     * Blends two "#RRGGBB" colours channel by channel; part 0 gives from and part 1 gives to.
     */
    private static String mix(String from, String to, double part) {
        int a = Integer.parseInt(from.substring(1), 16);
        int b = Integer.parseInt(to.substring(1), 16);
        int color = 0;
        // Shifts of 16, 8 and 0 pick red, green and blue, and each channel is rounded to the
        // nearest integer, so channels 0x10 and 0x20 at part 0.5 give 0x18.
        for (int shift = 16; shift >= 0; shift -= 8) {
            int ca = (a >> shift) & 0xFF;
            int cb = (b >> shift) & 0xFF;
            color |= ((int) Math.round(ca + (cb - ca) * part)) << shift;
        }
        // %06X pads with zeros to six upper-case hex digits, the same form the table uses.
        return String.format("#%06X", color);
    }

    /**
     * One theme per colour family (primary shade 500, titles 800), plus Black and White on the
     * Grey family. White and Amber themes have a light primary and so get black controls.
     */
    public static synchronized ThemeList getThemeList() {
        if (themeList == null) {
            themeList = new ThemeList();
            for (String[] row : PALETTE) {
                String family = row[0];
                // The family name is compared exactly, so this test must match the table's
                // spelling.
                String control = family.equals("Amber") ? "#000000" : "#FFFFFF";
                // The accent is the family's shade 700, read from the same table. Its "#000000"
                // fallback is not reached here, since every table family name and "700" resolve.
                themeList.add(new ThemeEntry(family, family, family, "500", "800",
                        getPaletteColor(family, "700", "#000000"), control));
            }
            // Black and White are named after their category rather than after a family, so their
            // family field points at Grey for getColorFamily.
            themeList.add(new ThemeEntry("Black", "Black", "Grey", "900", "900", "#000000", "#FFFFFF"));
            themeList.add(new ThemeEntry("White", "White", "Grey", "50", "900", "#000000", "#000000"));
        }
        return themeList;
    }

    /** The palette family of a theme category; "" for a category that no theme has. */
    public static String getColorFamily(String category) {
        // Categories are compared ignoring case and the first match wins; a null category matches
        // nothing and gives "".
        for (ThemeEntry theme : getThemeList()) {
            if (theme.getCategory().equalsIgnoreCase(category)) {
                return theme.getFamily();
            }
        }
        return "";
    }

    /** Dark and Charcoal are the colour themes with a dark background. */
    public static boolean isDark(String alias) {
        // The comparison is exact and case-sensitive, so "dark" or null is not dark.
        return "Dark".equals(alias) || "Charcoal".equals(alias);
    }

    /** Sets the colour for one colour theme, adding the colour to the scheme when it is missing. */
    public static void setColor(ColorScheme cs, String name, String theme, String value) {
        cs.addSetting(name).setValue(theme, value);
    }

    /** A target without colour themes gets the standard ones: Normal, Sepia and Dark. */
    public static void setDefaultPreferences(ThemeTarget target) {
        // Items go straight into the target's own list. Nothing is added when the list already
        // holds any theme, even if Sepia or Dark is missing.
        List<ColorItem> items = target.getColorItems();
        if (items.isEmpty()) {
            items.add(new ColorItem(ColorItem.DEFAULT_NAME));
            items.add(new ColorItem("Sepia"));
            items.add(new ColorItem("Dark"));
        }
    }

    /** Adds a colour theme to the target unless it has one of that name. */
    public static void addTheme(ThemeTarget target, String name) {
        // The name check ignores case, so adding "dark" when "Dark" exists does nothing.
        for (ColorItem item : target.getColorItems()) {
            if (item.getName().equalsIgnoreCase(name)) {
                return;
            }
        }
        target.getColorItems().add(new ColorItem(name));
    }
}
