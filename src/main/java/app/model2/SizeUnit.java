package app.model2;

/**
 * SizeUnit — unit of a size or position: plain pixels, or a percentage of the image size.
 */
public enum SizeUnit {
    PIXELS,
    PERCENT
}
