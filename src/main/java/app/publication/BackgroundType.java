/*
 * Lists the kinds of background audio a page can have, each tied to its stored text value.
 * fromValue matches that text ignoring case, and treats null or any unknown text as NONE.
 */
package app.publication;

/**
 * The background audio of a page: none, its own file, or the previous page's audio going on.
 */
public enum BackgroundType {
    NONE("none"),
    PLAY_FILE("play-file"),
    CONTINUE_FROM_PREVIOUS("continue-from-previous");

    private final String value;

    BackgroundType(String value) {
        this.value = value;
    }

    public static BackgroundType fromValue(String value) {
        for (BackgroundType type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return NONE;
    }
}
