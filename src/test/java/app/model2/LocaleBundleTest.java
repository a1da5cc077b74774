/*
 * Checks LocaleBundle lookups: entries hold texts by name, names match without regard to case, a
 * later text replaces an earlier one, and a missing language falls back to the default-language
 * text.
 */
package app.model2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** LocaleBundle keeps texts per entry, each entry holding one text per name (language or key). */
public class LocaleBundleTest {

    @Test
    public void findsTextsByEntryAndName() {
        LocaleBundle bundle = new LocaleBundle();
        bundle.setText("Button_Read", "fr", "Lire");
        bundle.setText("Button_Listen", "fr", "Écouter");
        // A second text for the same entry and name replaces the first.
        bundle.setText("Button_Read", "fr", "Lire !");
        // Lookup by FR finds what was stored under fr, so the name is matched without regard to
        // case.
        assertEquals("Lire !", bundle.getTextIn("FR", "Button_Read"));
        assertEquals("Lire !", bundle.getText("fr"));
        assertTrue(bundle.containsText("Button_Listen"));
        assertEquals("Écouter", bundle.getEntry("fr").getText("Button_Listen"));
        // A name with no text and no default-language text yields null.
        assertNull(bundle.getTextIn("de", "Button_Read"));
    }

    @Test
    public void fallsBackToTheTextWithoutLanguage() {
        LocaleBundle bundle = new LocaleBundle();
        LocaleEntry texts = bundle.addEntry("Menu_Item_Copy").getTexts();
        texts.putText(LocaleEntry.DEFAULT_LANGUAGE, "Copy");
        texts.putText("fr", "Copier");
        assertEquals("Copier", bundle.getTextIn("Menu_Item_Copy", "fr"));
        // No Spanish text exists, so the DEFAULT_LANGUAGE text is returned.
        assertEquals("Copy", bundle.getTextIn("Menu_Item_Copy", "es"));
        assertEquals("Copy", bundle.getText("Menu_Item_Copy"));
        bundle.removeEntry("Menu_Item_Copy");
        assertNull(bundle.findEntry("Menu_Item_Copy"));
        // Removing the entry also removes its texts from the bundle.
        assertFalse(bundle.containsText("fr"));
    }
}
