/*
 * Builds an AppContext with its abstract hooks stubbed, adds a style rule with a size, a weight
 * and a colour row name, and applies it to a TextView through FontManager.INSTANCE. The colour row
 * is resolved through the session's colour scheme on each call, so after the colour theme is
 * switched to Dark a second call gives the view the Dark colour.
 */
package app.ui;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Typeface;
import android.widget.TextView;

import app.builder.AppContext;
import app.settings.SettingList;
import app.theme.AppSettings;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** FontManager styles text views from the app's style sheet. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FontManagerTest {

    /**
     * An anonymous subclass that fills the required hooks with inert results: no notification
     * reasons, no settings items and no playback support.
     */
    private final AppContext app = new AppContext() {
        public List notificationReasons() {
            return new ArrayList();
        }

        protected void buildSettings(SettingList items) {
        }

        public boolean supportsPlayback() {
            return false;
        }
    };

    @Test
    public void appliesSizeWeightAndSchemeColourOfTheStyle() {
        AppSettings settings = app.getSession();
        settings.getColorScheme().setColor("TitlesColor", "Normal", "#112233");
        settings.getColorScheme().setColor("TitlesColor", "Dark", "#DDEEFF");
        settings.getStyleSheets().add("div.title", "font-size: 20px; font-weight: bold; color: TitlesColor");
        TextView view = new TextView(RuntimeEnvironment.getApplication());

        FontManager.INSTANCE.applyFontByName(app, view, "div.title", view.getContext());
        // The 20px in the rule gives a text size of 20.
        assertEquals(20f, view.getTextSize(), 0.01f);
        // The row value #112233 comes back as an opaque colour, with alpha FF added in front.
        assertEquals(0xFF112233, view.getCurrentTextColor());
        assertEquals(Typeface.BOLD, view.getTypeface().getStyle());

        // Only the second applyFontByName call is checked against the Dark row's colour.
        settings.setLocale("Dark");
        FontManager.INSTANCE.applyFontByName(app, view, "div.title", view.getContext());
        assertEquals(0xFFDDEEFF, view.getCurrentTextColor());
    }
}
