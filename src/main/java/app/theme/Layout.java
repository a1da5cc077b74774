/*
 * Maps the chapter number setting's text to a Layout constant, and back through getName.
 */
package app.theme;

/**
 * Where the number of a chapter is shown ("chapter-number-format"): as a large drop capital
 * at the start of its text, as a heading at the top of the page, or not at all.
 */
public enum Layout {
    DROP_CAP("drop-cap"),
    /**
     * Written as "heading", not as the constant's name.
     */
    TOP_OF_PAGE("heading"),
    NONE("none");

    private final String name;

    Layout(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The layout of that name; an unknown name gives the drop capital. */
    public static Layout fromName(String name) {
        // Case is ignored, so "Heading" gives TOP_OF_PAGE; null matches nothing.
        for (Layout layout : values()) {
            if (layout.name.equalsIgnoreCase(name)) {
                return layout;
            }
        }
        return DROP_CAP;
    }
}
