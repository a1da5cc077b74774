package app.common;

/**
 * The audio the reader is set to play from (ScriptureReader.setAudioSource).
 */
public class AudioSource {
}
