/*
 * Keeps the online Bibles settings: a catalog of section settings and the key strings set on it.
 * isEnabled and getApiKey both read the plain key, and isVisible reads one boolean from the
 * catalog.
 */
package app.theme;

import app.model2.Catalog;
import app.util.StringUtils;

/**
 * The online Bibles settings of the app: its app key and the settings of the landatro section.
 * Only a plain key is used; nothing here decodes an encrypted one.
 */
public class TabState {
    private final Catalog settings = new Catalog();
    /**
     * Starts empty, so online Bibles are off until a key is set.
     */
    private String plainKey = "";
    private String encryptedKey = "";

    public Catalog getSettings() {
        return settings;
    }

    public void setPlainKey(String key) {
        this.plainKey = key;
    }

    public void setEncryptedKey(String key) {
        this.encryptedKey = key;
    }

    public String getApiKey() {
        return plainKey;
    }

    /**
     * Online Bibles are on when the app has a plain key.
     */
    public boolean isEnabled() {
        return StringUtils.isNotEmpty(plainKey);
    }

    /** Whether users may add online Bibles (the layout's Add Bible button): on unless the landatro setting "add-bible" is false. */
    public boolean isVisible() {
        // The second argument is the answer used when the setting is absent, so a missing
        // "add-bible" leaves the button shown.
        return StringUtils.parseBoolean(settings.getString("add-bible"), true);
    }
}
