/*
 * A list of LanguageEntry objects plus a HashMap index from exact name to entry, so each lookup
 * tries one map read before a case-insensitive scan. addEntry, removeEntry and clear keep the list
 * and the index in step. Text reads and writes resolve a name to its entry, then act on that
 * entry's LocaleEntry. The language, "en" by default, is only stored and returned.
 */
package app.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class LocaleBundle extends ArrayList {
    private String language = "en";
    private Map index;
    private final LanguageEntry emptyEntry = new LanguageEntry("");

    public LocaleBundle() {
        init();
    }

    private void init() {
        this.index = new HashMap();
    }

    /**
     * No duplicate check: an entry with an existing name is appended and takes over the index
     * slot, so exact lookups then return the newest one.
     */
    public LanguageEntry addEntry(String name) {
        LanguageEntry languageEntry = new LanguageEntry(name);
        add(languageEntry);
        this.index.put(name, languageEntry);
        return languageEntry;
    }

    /**
     * Arguments are language, entry name and text; an entry is created first when no name matches.
     */
    public void setText(String str, String str2, String str3) {
        getOrAddEntry(str2).getEntry(str, str3);
    }

    public String getText(String name) {
        LocaleEntry texts = findTexts(name);
        if (texts != null) {
            return texts.getDefaultText();
        }
        return null;
    }

    @Override
    public void clear() {
        super.clear();
        this.index.clear();
    }

    public String getLanguage() {
        return this.language;
    }

    public LanguageEntry findEntry(String name) {
        LanguageEntry languageEntry = (LanguageEntry) this.index.get(name);
        if (languageEntry != null) {
            return languageEntry;
        }
        // The scan catches names that differ in case and entries added through plain list methods,
        // which never reach the index; the first match in list order wins.
        for (Object obj : this) {
            LanguageEntry languageEntry2 = (LanguageEntry) obj;
            if (languageEntry2.getName().equalsIgnoreCase(name)) {
                return languageEntry2;
            }
        }
        // Reached only without a match, so this returns null.
        return languageEntry;
    }

    public LanguageEntry getOrAddEntry(String name) {
        LanguageEntry entry = findEntry(name);
        return entry == null ? addEntry(name) : entry;
    }

    public String getTextIn(String name, String language) {
        LocaleEntry texts = findTexts(name);
        if (texts != null) {
            return texts.getText(language);
        }
        return null;
    }

    /**
     * The texts of the named entry, as findTexts; null when no entry matches.
     */
    public LocaleEntry getEntry(String name) {
        return findTexts(name);
    }

    public LocaleEntry findTexts(String name) {
        LanguageEntry entry = findEntry(name);
        if (entry != null) {
            return entry.getTexts();
        }
        return null;
    }

    public boolean containsText(String language) {
        Iterator it = iterator();
        while (it.hasNext()) {
            if (((LanguageEntry) it.next()).getTexts().hasText(language)) {
                return true;
            }
        }
        return false;
    }

    public void removeEntry(String name) {
        LanguageEntry entry = findEntry(name);
        if (entry != null) {
            remove(entry);
            // The two-argument remove deletes the index key only while it still maps to this
            // entry, so a newer entry with the same name keeps its slot.
            this.index.remove(entry.getName(), entry);
        }
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
