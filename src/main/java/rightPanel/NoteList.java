package rightPanel;

import java.util.ArrayList;

/**
 * The notes of the app.
 */
public class NoteList extends ArrayList {
}
