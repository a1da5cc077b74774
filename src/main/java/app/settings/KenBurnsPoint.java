/*
 * An immutable triple of floats. No height is stored, so a point fixes position and width only.
 */
package app.settings;

/**
 * One end of a Ken Burns pan: the visible part of the picture. Values between 0 and 2 are
 * fractions of the picture's size, other values are pixels.
 */
public class KenBurnsPoint {
    public final float left;
    public final float top;
    public final float width;

    public KenBurnsPoint(float left, float top, float width) {
        this.left = left;
        this.top = top;
        this.width = width;
    }
}
