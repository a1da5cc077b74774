package app.panel;

public class AudioSettingsMenu {
}
