/*
 * Callback contract: a picker calls onSettingChanged with the setting it has just updated.
 */
package app.controller;

import app.settings.SettingItem;

/** Told when a setting picker has stored a new value in its setting. */
public interface SettingsController {
    void onSettingChanged(SettingItem setting);
}
