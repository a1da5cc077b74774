/*
 * Stores an item's texts as LocalizedForm entries keyed by language, with at most one per key when
 * written through putText. Every lookup goes through findForm, an exact, case-sensitive linear
 * search. getValue reads only the exact key, and getText falls back to the default key.
 * getDefaultText also tries the interface language from LocalizedStrings and then the first stored
 * form.
 */
package app.model2;

import java.util.ArrayList;

import app.util.StringUtils;

/**
 * The texts of one item, one LocalizedForm per language (or per key), in the order they were
 * first stored. A text given without a language is stored under DEFAULT_LANGUAGE.
 */
public class LocaleEntry extends ArrayList<LocalizedForm> {
    public static final String DEFAULT_LANGUAGE = "default";
    /** The app's own texts carry no language, so they sit under the default key. */
    public static final String APP_LANGUAGE = DEFAULT_LANGUAGE;

    private LocalizedForm findForm(String language) {
        for (LocalizedForm form : this) {
            if (form.getLanguage().equals(language)) {
                return form;
            }
        }
        return null;
    }

    /**
     * Replaces the text of an existing form, else appends a new one; returns the form.
     */
    public LocalizedForm putText(String language, String text) {
        // Mapping null to DEFAULT_LANGUAGE means every form this method stores has a key that
        // findForm can compare.
        if (language == null) {
            language = DEFAULT_LANGUAGE;
        }
        LocalizedForm form = findForm(language);
        // An existing form keeps its position, so list order is the order of first storage. For
        // example, putText("en","a") then putText("en","b") leaves one "en" form holding "b".
        if (form != null) {
            form.setText(text);
        } else {
            form = new LocalizedForm(language, text);
            add(form);
        }
        return form;
    }

    public void addText(String language, String text) {
        putText(language, text);
    }

    public boolean hasText(String language) {
        return findForm(language) != null;
    }

    /**
     * The text stored under exactly this name, or null.
     */
    public String getValue(String language) {
        LocalizedForm form = findForm(language);
        return form != null ? form.getText() : null;
    }

    /**
     * The text in the language, else the text without a language; null when neither exists.
     */
    public String getText(String language) {
        LocalizedForm form = findForm(language);
        if (form == null) {
            form = findForm(DEFAULT_LANGUAGE);
        }
        return form != null ? form.getText() : null;
    }

    public String getText() {
        return getDefaultText();
    }

    /**
     * The text without a language, else the one in the interface language, else the first text
     * stored; "" when the entry is empty.
     */
    public String getDefaultText() {
        String text = getValue(DEFAULT_LANGUAGE);
        // An empty default text counts as missing, so the lookup moves on to the interface
        // language.
        if (StringUtils.isEmpty(text)) {
            text = getValue(app.util.LocalizedStrings.INSTANCE.getLanguage());
        }
        // The list's own isEmpty guards get(0), so an empty entry does not throw here.
        if (StringUtils.isEmpty(text) && !isEmpty()) {
            text = get(0).getText();
        }
        // The first stored form may hold null, and that also ends as "", so this method never
        // returns null.
        return text != null ? text : "";
    }
}
