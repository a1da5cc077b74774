/*
 * Builds a song list from heading notes, one song per note, in the notes' order.
 */
package app.publication;

import java.util.ArrayList;

/** The songs of a song book in one order (by number or by title). */
public class SongCollection extends ArrayList<Song> {

    public SongCollection() {
    }

    /**
     * The songs of a song book's headings (Publication.getTextCache by number, getSpanCache by
     * title): a heading's page number and title; a page label other than the number (e.g. "12a")
     * is the song's printed number.
     */
    public SongCollection(NoteList headings) {
        for (Object item : headings) {
            Note note = (Note) item;
            String label = note.getLabel();
            // A label equal to the number in decimal, e.g. "12" on song 12, is not custom. "12a"
            // is kept, and a null label gives no custom number.
            boolean custom = label != null && !label.equals(Integer.toString(note.getNumber()));
            add(new Song(note.getNumber(), custom ? label : null, note.getText()));
        }
    }
}
