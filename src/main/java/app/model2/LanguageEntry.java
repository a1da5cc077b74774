/*
 * A named entry that owns one LocaleEntry, created with it and never replaced; getEntry passes a
 * language and a text to that LocaleEntry's putText and returns the result.
 */
package app.model2;

public class LanguageEntry {
    private String name;
    private final LocaleEntry texts;
    private boolean enabled = true;

    public LanguageEntry(String name) {
        this.name = name;
        this.texts = new LocaleEntry();
    }

    public LocalizedForm getEntry(String language, String text) {
        return this.texts.putText(language, text);
    }

    public String getName() {
        return this.name;
    }

    public LocaleEntry getTexts() {
        return this.texts;
    }

    public void setName(String name) {
        this.name = name;
    }
}
