/*
 * ThemeColors fills this interface with colours. It reads the scheme and the palette theme name,
 * decides from the two tag flags which table rows apply, and works on the listed colour items.
 */
package app.theme;

import app.colors.ColorItem;
import app.colors.ColorScheme;

import java.util.ArrayList;

/**
 * What ThemeColors fills: a colour scheme with one value per colour theme, for an app whose kind
 * decides which table rows apply ("S" rows for Scripture apps, "R" rows for reading apps), and
 * whose palette theme (getThemeName) shapes the Normal colours.
 */
public interface ThemeTarget {

    ColorScheme getColorScheme();

    String getThemeName();

    boolean appliesTagS();

    boolean appliesTagR();

    ArrayList<ColorItem> getColorItems();
}
