package app.panel;

public class TextAppearanceOptions {
}
