/*
 * Gathers the access settings as an app definition is read, one key and value at a time through
 * setValue. Two keys are parsed here, the mode and the list of user fields. Every other key goes
 * into the settings catalog. Styles and strings are handed out as the live objects through their
 * getters.
 */
package config;

import app.model2.Catalog;
import app.model2.LocaleBundle;

import app.useraccess.InputField;

import java.util.ArrayList;
import java.util.Locale;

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

    /**
     * A setting of the app definition's access section: "access-mode" (open, registration,
     * code-required), "user-fields" (the codes of the text details a user gives, comma
     * separated), else a setting of the access pages.
     */
    public void setValue(String key, String value) {
        // Keys are matched exactly, case included.
        if (key.equals("access-mode")) {
            // E.g. " code-required " becomes CODE_REQUIRED; a value that names no mode makes
            // valueOf throw IllegalArgumentException, and the mode stays unchanged.
            accessMode = AccessMode.valueOf(value.trim().toUpperCase(Locale.ROOT).replace('-', '_'));
        } else if (key.equals("user-fields")) {
            // Each call appends, so repeating the setting adds the fields again; "name, email"
            // gives the fields name and email.
            for (String code : value.split(",")) {
                // Its title is the text of "Access_Field_<code>" in the definition's translations
                userFields.add(new InputField(code.trim(), InputField.FieldType.TEXT,
                        strings.getOrAddEntry("Access_Field_" + code.trim()).getTexts()));
            }
        } else {
            settings.setValue(key, value);
        }
    }
}
