/*
 * An immutable pair of the start and end framings of a picture's pan and zoom, kept as the raw
 * strings the constructor was given.
 */
package app.model2;

/**
 * A pan and zoom of a page picture, from its start framing to its end framing (as written in
 * the app definition).
 */
public class ImageMotion {
    private final String start;
    private final String end;

    public ImageMotion(String start, String end) {
        this.start = start;
        this.end = end;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }
}
