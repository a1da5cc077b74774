/*
 * A single note type, used as the key of StudyNotes.
 */
package app.studynotes;

public enum StudyNoteType {
    STUDY_NOTES
}
