package model;

/**
 * ImageZoom — how an image is zoomed when shown; DEFAULT leaves it to the screen.
 */
public enum ImageZoom {
    DEFAULT("default");

    private final String code;

    ImageZoom(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
