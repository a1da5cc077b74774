/*
 * Keeps audio sections unique by id: find returns the existing section or appends a new one, so
 * the list stays in order of first lookup.
 */
package app.audio;

import java.util.ArrayList;

/**
 * The audio sections of a book, in the order they were first named.
 */
public class AudioSectionList extends ArrayList<AudioSection> {
    /**
     * The section with this id; a new one is added when there is none yet.
     */
    public AudioSection find(String id) {
        for (AudioSection section : this) {
            if (section.getId().equals(id)) {
                return section;
            }
        }
        AudioSection section = new AudioSection(id);
        add(section);
        return section;
    }
}
