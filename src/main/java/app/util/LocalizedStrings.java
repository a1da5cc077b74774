/*
 * Looks interface texts up through one shared instance, INSTANCE, which holds the bundle and
 * language given to setStrings. Until setStrings is called, or after it gets a null bundle, every
 * lookup gives back the key itself; format, getString and translate all go through get.
 */
package app.util;

import app.model2.LocaleBundle;

/**
 * The interface texts of the app, looked up by key ("Search_Searching") in the interface language.
 * The app sets the texts from its definition when it loads; a key without a text gives the key.
 */
public class LocalizedStrings {
    public static final LocalizedStrings INSTANCE = new LocalizedStrings();

    private LocaleBundle strings;
    private String language;

    /** The texts of the app definition and the interface language to show them in. */
    public void setStrings(LocaleBundle strings, String language) {
        this.strings = strings;
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    /** The text of the key in the interface language (else its default text), or the key itself. */
    public String get(String key) {
        String text = strings != null ? strings.getTextIn(key, language) : null;
        if (text == null && strings != null && strings.getEntry(key) != null) {
            text = strings.getEntry(key).getDefaultText();
        }
        return text != null ? text : key;
    }

    public String getString(String key) {
        return get(key);
    }

    public String translate(String key) {
        return get(key);
    }

    /** The text of the key with the arguments put in its %s / %d / %1$s places. */
    public String format(String key, Object... args) {
        // When no text is found the key itself becomes the pattern; String.format throws when the
        // pattern has more placeholders than arguments.
        return String.format(get(key), args);
    }
}
