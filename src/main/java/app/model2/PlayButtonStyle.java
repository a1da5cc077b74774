/*
 * Two play button looks; each constant is built with the hyphenated string that getKey returns.
 */
package app.model2;

/** Look of the audio play button; the key is the value of "audio-play-button-style". */
public enum PlayButtonStyle {
    ARROW("arrow"),
    FILLED_CIRCLE("filled-circle");

    private final String key;

    PlayButtonStyle(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
