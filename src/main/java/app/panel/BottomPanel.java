/*
 * The sliding panel's interface: whether it is showing, setting the font size, and showing
 * appearance options.
 */
package app.panel;

/**
 * The panel that slides up over the screen (selectors, text appearance, audio menu).
 */
public interface BottomPanel {
    boolean isShowing();

    void setFontSize(int fontSize);

    void showTextAppearance(TextAppearanceOptions options);
}
