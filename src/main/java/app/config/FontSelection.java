package app.config;

public class FontSelection {
}
