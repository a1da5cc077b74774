/*
 * A map from note type to a raw list of notes.
 */
package app.studynotes;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The study notes of the project, by type.
 */
public class StudyNotes extends HashMap<StudyNoteType, List> {

    /** The notes of the type, an empty list when there are none. */
    public List getNotesOfType(StudyNoteType type) {
        List notes = get(type);
        // The fresh empty list isn't stored, so adding to it leaves the map unchanged.
        return notes != null ? notes : new ArrayList();
    }
}
