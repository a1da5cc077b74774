package app.audio;

public enum PlaybackState {
    PLAYING, PAUSED, STOPPED
}
