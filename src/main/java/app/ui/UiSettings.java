/*
 * Stores the object given to the constructor and keeps it for the settings' lifetime.
 */
package app.ui;

/**
 * The UI settings the application hands to its screens (see AppHost.getUiSettings).
 */
public class UiSettings {
    private final Object source;

    public UiSettings(Object source) {
        this.source = source;
    }
}
