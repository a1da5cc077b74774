package media;

/** The outcome of preparing a media file for playback. */
public enum PlaybackResult {
    /** Prepared (or nothing went wrong yet). */
    NONE,
    /** The file is neither on the device nor streamable. */
    FILE_NOT_FOUND,
    /** The player could not open or prepare the file. */
    PLAYER_ERROR
}
