/*
 * The audio bar's playback states, from no player through playing to stopped.
 */
package app.audio;

/**
 * The state the audio bar shows: no player (OFF), a page without audio (NO_AUDIO), audio being
 * prepared (PREPARING), playing, paused or stopped.
 */
public enum PlaybackState {
    OFF, NO_AUDIO, PREPARING, PLAYING, PAUSED, STOPPED
}
