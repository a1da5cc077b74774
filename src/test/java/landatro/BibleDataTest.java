/*
 * Checks that BibleData names the language "dyu" from a map of names keyed by language code, and
 * what it gives when the map lacks the language's own entry or is empty.
 */
package landatro;

import static org.junit.Assert.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/** BibleData names a language of the Bible platform in English and in its own language. */
public class BibleDataTest {

    @Test
    public void mapsLanguageNames() {
        Map<String, String> names = new LinkedHashMap<>();
        names.put("en", "Dyula");
        names.put("dyu", "Dyula");
        // Neither expected name is a value in the map, so both come from BibleData itself for
        // "dyu" and not from the map.
        assertEquals("Jula (Dyula)", BibleData.getEnglishName(names, "dyu"));
        assertEquals("Dioula", BibleData.getDisplayName(names, "dyu"));

        // With the "dyu" entry gone, only the "en" entry remains, and the display name is expected
        // to equal its "Dyula".
        names.remove("dyu");
        assertEquals("Dyula", BibleData.getDisplayName(names, "dyu"));
        assertEquals("", BibleData.getEnglishName(new LinkedHashMap<String, String>(), "xyz"));
    }
}
