/*
 * One method through which the reader's pages pass an audio file, a completion listener and
 * whether to show the player.
 */
package audio;

import app.audio.AudioPlayer;

/**
 * The host of the reader's pages plays the audio a page asks for (an "A-" link, a quiz's
 * question, answer or feedback audio); the listener hears when it has played to its end.
 */
public interface AudioListener {
    void playAudio(String audioFile, AudioPlayer.OnCompletionListener listener, boolean showPlayer);
}
