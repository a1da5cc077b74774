/*
 * Holds a mode and two endpoints fixed at construction, plus the picture's size on screen. Both
 * sizes stay 0 until their setters run after loading. Fractional points can be turned into pixels
 * only after that.
 */
package app.settings;

/**
 * The Ken Burns pan of a page's picture: from the start part of the picture to the end part. The
 * picture's size on screen is set once it is loaded, so fractions can be turned into pixels.
 */
public class KenBurnsSettings {
    private final KenBurnsMode mode;
    private final KenBurnsPoint start;
    private final KenBurnsPoint end;
    /**
     * Scales fractions: with imageWidth 800, a left of 0.5 means 400 pixels. While the width is
     * still 0, every fraction gives 0.
     */
    private int imageWidth;
    private int imageHeight;

    public KenBurnsSettings(KenBurnsMode mode, KenBurnsPoint start, KenBurnsPoint end) {
        this.mode = mode;
        this.start = start;
        this.end = end;
    }

    public KenBurnsMode getMode() {
        return mode;
    }

    public KenBurnsPoint getStart() {
        return start;
    }

    public KenBurnsPoint getEnd() {
        return end;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
