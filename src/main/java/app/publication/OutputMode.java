package app.publication;

/**
 * How the audio of a picture story or audio book is split into files.
 */
public enum OutputMode {
    NONE("none"),
    SINGLE_FILE("single-file"),
    FILE_PER_PHRASE("file-per-phrase");

    private final String value;

    OutputMode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static OutputMode fromValue(String value) {
        for (OutputMode mode : values()) {
            if (mode.value.equalsIgnoreCase(value)) {
                return mode;
            }
        }
        return NONE;
    }
}
