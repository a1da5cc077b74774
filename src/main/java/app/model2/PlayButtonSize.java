/*
 * Two sizes; each constant is built with the lower-case string that getKey returns.
 */
package app.model2;

/** Size of the audio play button; the key is the value of "audio-play-button-size". */
public enum PlayButtonSize {
    NORMAL("normal"),
    LARGE("large");

    private final String key;

    PlayButtonSize(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
