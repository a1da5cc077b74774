/*
 * Classifies file names by extension and maps the strings "mp3" and "webm" to constants. fromValue
 * scans the constants ignoring case, and a null or unknown value gives null. The three is-methods
 * share hasExtension, which compares the text after the last dot with a fixed list. "webm" is in
 * both the audio and video lists, so such a file tests true for both.
 */
package app.model2;

import java.util.Locale;

/**
 * Media file types, told by file extension: the audio formats a media entry can have, and tests
 * for audio, video and image file names.
 */
public enum ImageFiles {
    MEDIA_MP3("mp3"),
    MEDIA_WEBM("webm");

    private static final String[] AUDIO = {"mp3", "m4a", "aac", "ogg", "oga", "opus", "wav", "flac", "webm"};
    private static final String[] VIDEO = {"mp4", "m4v", "webm", "3gp", "mkv", "mov"};
    private static final String[] IMAGE = {"jpg", "jpeg", "png", "gif", "webp", "bmp", "svg"};

    private final String value;

    ImageFiles(String value) {
        this.value = value;
    }

    /** The type for a value such as "mp3" or "webm" (any case); null for any other value. */
    public static ImageFiles fromValue(String value) {
        // equalsIgnoreCase(null) is false, so a null value matches no constant and falls through
        // to null.
        for (ImageFiles type : values()) {
            if (type.value.equalsIgnoreCase(value)) {
                return type;
            }
        }
        return null;
    }

    private static boolean hasExtension(String fileName, String[] extensions) {
        if (fileName == null) {
            return false;
        }
        // Trimming and lower-casing with Locale.ROOT make "SONG.MP3 " match "mp3" whatever the
        // device locale is.
        String name = fileName.trim().toLowerCase(Locale.ROOT);
        // Only the last dot counts, so "a.tar.mp3" gives "mp3". A name ending in a dot gives an
        // empty extension, which matches nothing.
        int dot = name.lastIndexOf('.');
        if (dot < 0) {
            return false;
        }
        String extension = name.substring(dot + 1);
        for (String e : extensions) {
            if (e.equals(extension)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isAudioFile(String fileName) {
        return hasExtension(fileName, AUDIO);
    }

    public static boolean isVideoFile(String fileName) {
        return hasExtension(fileName, VIDEO);
    }

    public static boolean isImageFile(String fileName) {
        return hasExtension(fileName, IMAGE);
    }
}
