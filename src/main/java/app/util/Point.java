/*
 * An immutable pixel position, with x and y fixed when it is constructed.
 */
package app.util;

/**
 * A position in pixels.
 */
public class Point {
    private final int x;
    private final int y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
