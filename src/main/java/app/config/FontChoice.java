package app.config;

public enum FontChoice {
    ALL_FONTS, SELECTED_FONTS
}
