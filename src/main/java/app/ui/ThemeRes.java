/*
 * Gives the screens one style resource id under a fixed name.
 */
package app.ui;

import app.main.R;

/** Style resources the screens set in code. */
public final class ThemeRes {
    public static int navigationItemText = R.style.NavigationItemText;

    private ThemeRes() {
    }
}
