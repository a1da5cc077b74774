/*
 * Each layout carries two flags saying whether it shows an image and whether it shows text, so
 * callers can skip the part a layout leaves out.
 */
package app.verse;

/**
 * How a contents item places its image and its text.
 */
public enum ItemLayout {
    IMAGE_LEFT_TEXT_RIGHT(true, true),
    IMAGE_RIGHT_TEXT_LEFT(true, true),
    IMAGE_TOP_TEXT_BOTTOM(true, true),
    TEXT_ONLY(false, true),
    IMAGE_ONLY(true, false);

    private final boolean image;
    private final boolean text;

    ItemLayout(boolean image, boolean text) {
        this.image = image;
        this.text = text;
    }

    public boolean hasImage() {
        return image;
    }

    public boolean hasText() {
        return text;
    }
}
