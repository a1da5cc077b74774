/*
 * Converts a song-list order to and from the key that is saved for it.
 */
package app.publication;

/** The orders a song list can be shown in, each kept in fragment arguments by its key. */
public enum SongOrder {
    BY_SONG_NUMBER("number"),
    BY_SONG_TITLE("title");

    private final String key;

    SongOrder(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    /** An unknown or null key gives BY_SONG_NUMBER. */
    public static SongOrder fromKey(String key) {
        for (SongOrder order : values()) {
            // The match is exact and case-sensitive, and equals(null) is false, so null falls
            // through to the default.
            if (order.key.equals(key)) {
                return order;
            }
        }
        return BY_SONG_NUMBER;
    }
}
