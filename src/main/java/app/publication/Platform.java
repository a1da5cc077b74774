/*
 * Maps a book's source setting or file name to one of three platforms; both lookups fall back to
 * NONE rather than failing.
 */
package app.publication;

import app.util.StringUtils;

/**
 * Where the text of a book comes from, from the source-type attribute of its book element, or,
 * without one, from the extension of its file.
 */
public enum Platform {
    NONE("none"),
    CHORDPRO("chordpro"),
    LANDATRO("landatro");

    private final String value;

    Platform(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Matching ignores case, and a null or unknown value gives NONE, because
     * equalsIgnoreCase(null) is false for every constant.
     */
    public static Platform fromValue(String value) {
        for (Platform platform : values()) {
            if (platform.value.equalsIgnoreCase(value)) {
                return platform;
            }
        }
        return NONE;
    }

    /**
     * The ChordPro extensions give CHORDPRO, anything else NONE.
     */
    public static Platform fromUrl(String url) {
        // A null url is read as an empty name, and the extension is lower-cased so "Song.CHO"
        // gives CHORDPRO.
        String ext = StringUtils.getExtension(url != null ? url : "").toLowerCase();
        switch (ext) {
            case "cho":
            case "chordpro":
            case "chopro":
            case "crd":
            case "pro":
                return CHORDPRO;
            default:
                return NONE;
        }
    }
}
