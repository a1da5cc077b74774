/*
 * Holds its own list and copies into it on setNotes, so later changes to the caller's list don't
 * reach it. getNotes returns the held list itself.
 */
package app.studynotes;

import java.util.ArrayList;
import java.util.List;

/**
 * The study notes a book collection shows with its text.
 */
public class StudyNoteFilter {

    private final List notes = new ArrayList();

    public List getNotes() {
        return notes;
    }

    public void setNotes(List notes) {
        this.notes.clear();
        this.notes.addAll(notes);
    }

    public void clear() {
        notes.clear();
    }
}
