package app.publication;

import java.util.ArrayList;

/** The songs of a song book in one order (by number or by title). */
public class SongCollection extends ArrayList<Song> {
}
