package app.audio;

import app.model2.AudioFile;

/**
 * An audio section of a book, named by the ref attribute of the filename elements that give its
 * audio, and by the text element that follows them.
 */
public class AudioSection {
    private final String id;
    private String name = "";
    private final AudioFile audio = new AudioFile();

    public AudioSection(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public AudioFile getAudio() {
        return audio;
    }
}
