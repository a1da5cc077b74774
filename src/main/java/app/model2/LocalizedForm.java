/*
 * Pairs a fixed language key with a text that can change. LocaleEntry finds forms by the key and
 * updates their text in place through setText.
 */
package app.model2;

/**
 * One text in one language (or under one key), e.g. a name form or a translated string.
 */
public class LocalizedForm {
    private final String language;
    private String text;

    public LocalizedForm(String language, String text) {
        this.language = language;
        this.text = text;
    }

    public String getLanguage() {
        return this.language;
    }

    public String getText() {
        return this.text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * True for a text stored without a language of its own.
     */
    public boolean isDefaultLanguage() {
        // Calling equals on the constant means a null language gives false instead of throwing.
        return LocaleEntry.DEFAULT_LANGUAGE.equals(this.language);
    }
}
