/*
 * Callbacks and sleep-timer queries the audio player needs from its host activity.
 */
package app.audio;

/**
 * The activity as the audio player sees it: the sleep timer and the start of playback.
 */
public interface AudioHost extends audio.download.PlayerState {
    void onAudioReady();

    boolean isAudioTimerActive();

    String getAudioTimerLabel();
}
