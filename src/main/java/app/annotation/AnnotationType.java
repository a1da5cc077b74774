/*
 * Maps each annotation kind to a lowercase stored name and back.
 */
package app.annotation;

/** The kinds of annotation a reader makes: bookmarks, highlights and notes. */
public enum AnnotationType {
    BOOKMARK("bookmark"),
    HIGHLIGHT("highlight"),
    NOTE("note");

    /**
     * The lowercase stored name, which is not the same as the enum constant's own name().
     */
    private final String name;

    AnnotationType(String name) {
        this.name = name;
    }

    /** The name stored in the database and in a screen's arguments. */
    public String getName() {
        return name;
    }

    /** The type of that name; an unknown name gives BOOKMARK. */
    public static AnnotationType fromName(String name) {
        // Matching ignores case, so HIGHLIGHT and highlight both give HIGHLIGHT; a null name
        // matches nothing and gives BOOKMARK.
        for (AnnotationType type : values()) {
            if (type.name.equalsIgnoreCase(name)) {
                return type;
            }
        }
        return BOOKMARK;
    }
}
