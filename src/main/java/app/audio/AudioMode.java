/*
 * Two states of the reader's audio: turned off or turned on.
 */
package app.audio;

/**
 * Whether the reader has audio turned on (the audio bar shown) or off.
 */
public enum AudioMode {
    OFF,
    ON
}
