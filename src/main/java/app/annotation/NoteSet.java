/*
 * An untyped list of notes plus one current note, which clear also resets to null.
 */
package app.annotation;

import java.util.ArrayList;

/**
 * The reader's notes, and the one being written or shown.
 */
public class NoteSet extends ArrayList {

    private Object currentNote;

    public Object getCurrentNote() {
        return currentNote;
    }

    public void setCurrentNote(Object note) {
        this.currentNote = note;
    }

    @Override
    public void clear() {
        super.clear();
        currentNote = null;
    }
}
