package app.config;

public class LayoutSetting {
}
