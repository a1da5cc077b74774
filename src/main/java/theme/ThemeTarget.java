package theme;

import app.model2.AudioFile;

/**
 * A block of a picture book: one page's picture with the audio played with it (see
 * Publication.getBlocks).
 */
public class ThemeTarget {

    private final AudioFile audioFile = new AudioFile();

    public AudioFile getAudioFile() {
        return audioFile;
    }
}
