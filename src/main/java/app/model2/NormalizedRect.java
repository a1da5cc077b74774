/*
 * An immutable rectangle whose four public float fields are fractions of an image's size; getCode
 * joins them with commas.
 */
package app.model2;

/**
 * A rectangle in fractions of an image's width and height (0.1 is 10%).
 */
public class NormalizedRect {
    public final float left;
    public final float top;
    public final float width;
    public final float height;

    public NormalizedRect(float left, float top, float width, float height) {
        this.left = left;
        this.top = top;
        this.width = width;
        this.height = height;
    }

    /**
     * The rectangle as written in the project file: "left,top,width,height" in fractions, e.g.
     * "0.1,0.1,0.8,0.8".
     */
    public String getCode() {
        // Floats concatenate in Java's float form, so 0.1f writes "0.1" and 1f writes "1.0".
        return left + "," + top + "," + width + "," + height;
    }
}
