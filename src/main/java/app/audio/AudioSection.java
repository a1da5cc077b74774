/*
 * Holds one audio section: its fixed id, which is a passage reference string, a display name, and
 * an AudioFile whose file name decides whether the section has audio at all.
 */
package app.audio;

import app.model2.AudioFile;
import app.publication.Reference;
import app.util.StringUtils;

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

    /** True when the section has an audio file. */
    public boolean isPresent() {
        // A section whose audio has no file name yet counts as having no audio.
        return StringUtils.isNotEmpty(audio.getFileName());
    }

    /** The passage the section covers: its ref, e.g. "JHN 3:16-4:2". */
    public Reference getReference() {
        // A new Reference is parsed from the id on every call.
        return new Reference(id);
    }
}
