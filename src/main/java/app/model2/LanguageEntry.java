package app.model2;

public class LanguageEntry {
    private String name;
    /**
     * Created once per entry and never replaced; setName leaves the texts intact.
     */
    private final LocaleEntry texts;
    private boolean enabled = true;

    public LanguageEntry(String str) {
        this.name = str;
        this.texts = new LocaleEntry();
    }

    /**
     * Writes through putText, so calling it changes the stored texts.
     */
    public LocalizedForm getEntry(String str, String str2) {
        return this.texts.putText(str, str2);
    }

    public String getName() {
        return this.name;
    }

    public LocaleEntry getTexts() {
        return this.texts;
    }

    public void setName(String str) {
        this.name = str;
    }
}
