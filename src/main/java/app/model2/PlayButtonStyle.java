package app.model2;

/** Look of the audio play button; the key is the value of "audio-play-button-style". */
public enum PlayButtonStyle {
    ARROW("arrow");

    private final String key;

    PlayButtonStyle(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
