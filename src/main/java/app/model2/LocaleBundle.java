package app.model2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The list holds the language entries and index maps each name to its entry. addEntry and clear
 * update both; a plain add bypasses the index, but findEntry still reaches such entries by
 * scanning.
 */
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
     * Does not check for an existing name. A repeated name leaves both entries in the list, and
     * the index points to the newer one.
     */
    public LanguageEntry addEntry(String str) {
        LanguageEntry languageEntry = new LanguageEntry(str);
        add(languageEntry);
        this.index.put(str, languageEntry);
        return languageEntry;
    }

    /**
     * The second argument is the language. Its entry is created on first use, then the text is
     * stored under the first argument.
     */
    public void setText(String str, String str2, String str3) {
        getOrAddEntry(str2).getEntry(str, str3);
    }

    /**
     * Returns the language's default text, or null when the language is not found.
     */
    public String getText(String str) {
        LocaleEntry localeEntryFindTexts = findTexts(str);
        if (localeEntryFindTexts != null) {
            return localeEntryFindTexts.getDefaultText();
        }
        return null;
    }

    /**
     * Clears the index too, so findEntry cannot return a dropped entry.
     */
    @Override
    public void clear() {
        super.clear();
        this.index.clear();
    }

    public String getLanguage() {
        return this.language;
    }

    /**
     * Tries an exact index hit first, then a case-insensitive scan in list order. Returns null
     * when neither matches.
     */
    public LanguageEntry findEntry(String str) {
        LanguageEntry languageEntry = (LanguageEntry) this.index.get(str);
        if (languageEntry != null) {
            return languageEntry;
        }
        for (Object obj : this) {
            LanguageEntry languageEntry2 = (LanguageEntry) obj;
            if (languageEntry2.getName().equalsIgnoreCase(str)) {
                return languageEntry2;
            }
        }
        return languageEntry;
    }

    public LanguageEntry getOrAddEntry(String str) {
        LanguageEntry languageEntryFindEntry = findEntry(str);
        return languageEntryFindEntry == null ? addEntry(str) : languageEntryFindEntry;
    }

    public String getTextIn(String str, String str2) {
        LocaleEntry localeEntryFindTexts = findTexts(str);
        if (localeEntryFindTexts != null) {
            return localeEntryFindTexts.getText(str2);
        }
        return null;
    }

    /**
     * The texts of the named entry, as findTexts; null when no entry matches.
     */
    public LocaleEntry getEntry(String str) {
        return findTexts(str);
    }

    public LocaleEntry findTexts(String str) {
        LanguageEntry languageEntryFindEntry = findEntry(str);
        if (languageEntryFindEntry != null) {
            return languageEntryFindEntry.getTexts();
        }
        return null;
    }

    /**
     * True if any language entry holds the key.
     */
    public boolean containsText(String str) {
        Iterator it = iterator();
        while (it.hasNext()) {
            if (((LanguageEntry) it.next()).getTexts().hasText(str)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing when no entry matches.
     */
    public void removeEntry(String str) {
        LanguageEntry languageEntryFindEntry = findEntry(str);
        if (languageEntryFindEntry != null) {
            remove(languageEntryFindEntry);
            this.index.remove(languageEntryFindEntry.getName(), languageEntryFindEntry);
        }
    }

    public void setLanguage(String str) {
        this.language = str;
    }
}
