/*
 * Stores the left, right and bottom system bar insets that one screen measured, so that other
 * screens can use them.
 */
package app.ui;

/**
 * The space the system bars take at the sides and at the bottom, as the last screen laid out saw
 * it (BottomNavFragment), for the screens that lay out later.
 */
public class SystemBarInsets {
    private int left;
    private int right;
    private int bottom;

    /**
     * All three values are replaced together.
     */
    public void update(int left, int right, int bottom) {
        this.left = left;
        this.right = right;
        this.bottom = bottom;
    }
}
