/*
 * A single constant whose key is the lower-case, hyphenated text the setting holds.
 */
package app.theme;

/** When the audio bar shows its seek bar; the key is the value of "audio-seekbar-style". */
public enum AudioSeekbarStyle {
    SHOW_IF_NO_TIMING_INFO("show-if-no-timing-info");

    private final String key;

    AudioSeekbarStyle(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
