package config;

import app.model2.Catalog;
import app.model2.LocaleBundle;

import java.util.ArrayList;

/**
 * The user access settings of the app: how access is given, the details a user is asked for
 * (app.useraccess.InputField), the texts and styles of the access pages and their settings
 * ("register-allow-skip", "top-image").
 */
public class AppConfig {

    private AccessMode accessMode = AccessMode.OPEN;
    private final Catalog settings = new Catalog();
    private final ArrayList styles = new ArrayList();
    private final LocaleBundle strings = new LocaleBundle();
    private final ArrayList userFields = new ArrayList();

    public AccessMode getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(AccessMode accessMode) {
        this.accessMode = accessMode;
    }

    public Catalog getSettings() {
        return settings;
    }

    /** The styles (app.css.CssStyle) of the access pages. */
    public ArrayList getStyles() {
        return styles;
    }

    public LocaleBundle getStrings() {
        return strings;
    }

    public ArrayList getUserFields() {
        return userFields;
    }
}
