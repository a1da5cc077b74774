package app.reader;

public class SettingsFragment {
}
