/*
 * Gives each zoom choice its code, "default", "zoom" or "no-zoom", so a choice can be written out
 * and compared through getCode.
 */
package model;

/**
 * ImageZoom — how an image is zoomed when shown; DEFAULT leaves it to the screen (the
 * "zoom-illustrations" setting), ALLOW_ZOOM and NO_ZOOM decide for the image.
 */
public enum ImageZoom {
    DEFAULT("default"),
    ALLOW_ZOOM("zoom"),
    NO_ZOOM("no-zoom");

    private final String code;

    ImageZoom(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
