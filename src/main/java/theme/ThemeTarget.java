/*
 * Pairs an audio file with an optional passage reference.
 */
package theme;

import app.model2.AudioFile;
import app.publication.Reference;

/**
 * A block of a picture book: one page's picture with the audio played with it (see
 * Publication.getBlocks).
 */
public class ThemeTarget {

    /**
     * Created with the target and final, so callers always get this same AudioFile instance.
     */
    private final AudioFile audioFile = new AudioFile();
    private Reference reference;

    public AudioFile getAudioFile() {
        return audioFile;
    }

    /** The passage the page tells, when the book gives one (null otherwise). */
    public Reference getReference() {
        return reference;
    }
}
