/*
 * Checks SettingsDefaults on AppSettings and Catalog objects of different project kinds.
 * applyInitialDefaults fills in feature values for the kind without overwriting a value that is
 * already set, while resetDefaults does overwrite it. The reference defaults differ by kind, and
 * the EPUB table-of-contents defaults add five entries to an empty catalog.
 */
package app.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.builder.ProjectKind;
import app.model2.Catalog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** SettingsDefaults fills an app's settings with the defaults of its kind. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SettingsDefaultsTest {

    @Test
    public void initialDefaultsFollowTheKindAndKeepGivenValues() {
        AppSettings sab = new AppSettings(ProjectKind.SAB);
        // This value is set before the defaults are applied, so history still reading false
        // afterwards shows that a given value wins over the default.
        sab.setValue("history", "false");
        SettingsDefaults.applyInitialDefaults(sab);
        assertTrue(sab.isEnabled("annotation-bookmarks"));
        assertFalse(sab.isEnabled("history"));
        assertEquals("download", sab.getFeatures().getString("audio-access-method"));
        assertEquals("\\u0300 \\u0301 \\u0302 \u00E1>a \u00E0>a \u00E8>e \u00E9>e",
                sab.getFeatures().getString("search-accents-to-remove"));
        // the text size limits now bound the session's font size
        sab.setFontSize(80);
        // A request for 80 is above the upper limit, so the stored size is capped at 60.
        assertEquals(60, sab.getFontSize());

        AppSettings rab = new AppSettings(ProjectKind.RAB);
        SettingsDefaults.applyInitialDefaults(rab);
        // The RAB kind turns bookmarks off and has no verse-of-the-day feature at all, not just a
        // disabled one.
        assertFalse(rab.isEnabled("annotation-bookmarks"));
        assertFalse(rab.getFeatures().hasFeature("verse-of-the-day"));

        // Resetting restores the kind's default for history and overwrites the false set earlier.
        SettingsDefaults.resetDefaults(sab, ProjectKind.SAB);
        assertTrue(sab.isEnabled("history"));
    }

    @Test
    public void referenceAndEpubDefaults() {
        Catalog rab = SettingsDefaults.createReferenceDefaults(ProjectKind.RAB);
        assertEquals(":", rab.getString("ref-chapter-verse-separator"));
        // For RAB the introductions flag is absent, while DAB has it.
        assertFalse(rab.hasFeature("ref-parse-introductions"));
        assertTrue(SettingsDefaults.createReferenceDefaults(ProjectKind.DAB).hasFeature("ref-parse-introductions"));

        Catalog epub = new Catalog();
        SettingsDefaults.applyEpubTocDefaults(epub);
        // Applied to an empty catalog, the EPUB defaults add exactly five entries.
        assertEquals(5, epub.size());
        assertTrue(epub.getBoolean("epub-toc-book-names"));
    }
}
