package app.ui;

public interface SettingChangeListener {
}
