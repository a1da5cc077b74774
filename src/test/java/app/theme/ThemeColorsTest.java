/*
 * ThemeColors.apply fills an AppSettings colour scheme from its project kind and palette theme
 * name, with one colour per row for each colour theme such as Normal, Sepia or Dark. A style-sheet
 * value that names a colour row is resolved through the scheme for the current colour theme, and
 * setLocale switches that theme. The tests also check the smaller table of the reading-app kind,
 * that an unknown palette name leaves the table's own colours in place, and paletteColor lookups
 * by category, theme and index, including a fallback for an unknown category.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.builder.ProjectKind;
import app.colors.ColorItem;
import app.colors.ColorScheme;
import app.css.CssFormat;
import app.css.CssStyle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** ThemeColors fills an app's colour scheme for its kind, colour themes and palette theme. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ThemeColorsTest {

    /**
     * Sets the palette theme before returning, because apply reads it.
     */
    private static AppSettings app(ProjectKind kind, String paletteTheme) {
        AppSettings app = new AppSettings(kind);
        app.setThemeName(paletteTheme);
        return app;
    }

    @Test
    public void appliesPaletteThemeAndStylesShowItsColours() {
        AppSettings app = app(ProjectKind.SAB, "Teal");
        ThemeColors.apply(app);
        ColorScheme cs = app.getColorScheme();

        List<String> themes = new ArrayList<>();
        for (ColorItem item : app.getColorItems()) themes.add(item.getName());
        assertEquals("[Normal, Sepia, Dark, Sage, Rose, Charcoal]", themes.toString());
        // Teal sets the Normal primary colour and its darker variant.
        assertEquals("#009688", cs.getColor("PrimaryColor", "Normal"));
        assertEquals("#00796B", cs.getColor("PrimaryDarkColor", "Normal"));
        // the table row "PrimaryColor" is followed to the theme's colour
        assertEquals("#009688", cs.getColor("ActionBarColor", "Normal"));
        assertEquals("#181818", cs.getColor("PrimaryColor", "Dark"));
        assertEquals("#3E2723", cs.getColor("AccentColor", "Sepia"));
        assertTrue(cs.hasColor("VerseNumberColor"));

        // The colours in these declarations are row names that are resolved when the value is
        // read. The same rule therefore gives a different colour once the colour theme changes.
        app.getStyleSheets().add("div.footer", "color: LinkColor; border-top: 1px solid DividerColor");
        assertEquals("#00695C", app.getStyleValue("div.footer", "color"));
        // After this call, lookups without an explicit theme resolve against Dark.
        app.setLocale("Dark");
        assertEquals("#B2DFDB", app.getStyleValue("div.footer", "color"));

        // toCss replaces every row name with that row's colour in the given theme. The "old"
        // already in the builder does not appear in the returned text.
        CssStyle style = app.getStyles().find("div.footer");
        assertEquals("div.footer { color: #B2DFDB; border-top: 1px solid #404040; }",
                style.toCss(cs, app.getColorTheme(), CssFormat.SINGLE_LINE, new StringBuilder("old")));
        // MULTI_LINE puts each declaration on its own line, indented four spaces, with the closing
        // brace on a line of its own.
        assertEquals("div.footer {\n    color: #00695C;\n    border-top: 1px solid #d0d0d0;\n}",
                style.toCss(cs, "Normal", CssFormat.MULTI_LINE, new StringBuilder()));
    }

    @Test
    public void readingAppGetsOnlyItsRowsAndUnknownThemeKeepsTheTable() {
        AppSettings app = app(ProjectKind.RAB, "No Such Theme");
        app.addFlag("Normal", true);
        ThemeColors.apply(app);
        ColorScheme cs = app.getColorScheme();

        // The reading-app kind gets four colour themes and no verse-number row. Because "No Such
        // Theme" matches no palette, PrimaryColor keeps the table's own value.
        assertEquals(4, app.getColorItems().size());
        assertFalse(cs.hasColor("VerseNumberColor"));
        assertEquals("#3F51B5", cs.getColor("PrimaryColor", "Normal"));
        assertEquals("#4F7F5A", cs.getColor("PrimaryColor", "Sage"));
        // A row without a value reads back as an empty string.
        assertEquals("", cs.getColor("Pane1BackgroundColor", "Normal"));
    }

    @Test
    public void lightCategoriesUseGreyTintsAndPaletteColoursFollowTheAlias() {
        AppSettings app = app(ProjectKind.SAB, "Amber");
        ThemeColors.apply(app);
        ColorScheme cs = app.getColorScheme();
        // With Amber, the slider progress and dialog buttons are black and the chapter buttons are
        // a grey tint.
        assertEquals("#000000", cs.getColor("SliderProgressColor", "Normal"));
        assertEquals("#000000", cs.getColor("DialogButtonColor", "Normal"));
        assertEquals("#CFCFCF", cs.getColor("ChapterButtonColor", "Normal"));

        // Dark and Charcoal give fixed greys here whatever the category, while Normal takes the
        // category's palette entry at the given index.
        assertEquals("#181818", ThemeColors.paletteColor("Indigo", "Dark", 23));
        assertEquals("#5A5A5A", ThemeColors.paletteColor("Indigo", "Charcoal", 1));
        assertEquals("#C5CAE9", ThemeColors.paletteColor("Indigo", "Normal", 4));
        // An unknown category falls back to one fixed colour and raises no error.
        assertEquals("#dddded", ThemeColors.paletteColor("No Such Category", "Normal", 0));
    }
}
