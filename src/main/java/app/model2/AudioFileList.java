/*
 * Looks audio files up by id and adds a new one when the id is missing, so callers always get a
 * file to fill in.
 */
package app.model2;

import java.util.ArrayList;

/**
 * Audio files in the order they were added, found by id.
 */
public class AudioFileList extends ArrayList<AudioFile> {

    /**
     * The file with this id; a new file with the id is added when there is none. An empty id
     * stands for the default file.
     */
    public AudioFile getAudioFile(String id) {
        for (AudioFile audioFile : this) {
            // A file with a null id is compared as "", so getAudioFile("") finds it. A null
            // argument never matches and always adds a new file.
            String fileId = audioFile.getId() != null ? audioFile.getId() : "";
            if (fileId.equals(id)) {
                return audioFile;
            }
        }
        AudioFile audioFile = new AudioFile();
        audioFile.setId(id);
        add(audioFile);
        return audioFile;
    }

    public void reset() {
        // Empties the list; files handed out earlier keep their values.
        clear();
    }
}
