package app.publication;

/**
 * The kind of a book, from the type attribute of its book element (for example "song-book").
 */
public enum Mode {
    UNDEFINED("undefined"),
    DEFAULT("default"),
    GLOSSARY("glossary"),
    SONG_BOOK("song-book"),
    QUIZ("quiz"),
    PICTURE_STORY("picture-story"),
    PLAN_NOTES("plan-notes"),
    AUDIO_ONLY("audio-only"),
    HTML5_MODULE("html5-module"),
    BLOOM_PLAYER("bloom-player");

    private final String value;

    Mode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unknown value gives DEFAULT.
     */
    public static Mode fromValue(String value) {
        for (Mode mode : values()) {
            if (mode.value.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return DEFAULT;
    }
}
