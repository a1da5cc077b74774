/*
 * Maps each resizing mode to the code written for it, "default" or "custom", which getCode
 * returns.
 */
package model;

/**
 * ImageResizing — how an image is resized; CUSTOM_RESIZING uses the image's own resizing width.
 */
public enum ImageResizing {
    DEFAULT("default"),
    CUSTOM_RESIZING("custom");

    private final String code;

    ImageResizing(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }
}
