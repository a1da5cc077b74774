/*
 * Kinds of setting control; SettingsFragment branches on CHECKBOX and TIME.
 */
package app.settings;

/**
 * SettingType — the kind of control a setting is shown with.
 */
public enum SettingType {
    CHECKBOX,
    LIST,
    TIME,
    RESIZE_KEYBOARD
}
