package app.publication;

import java.util.ArrayList;

public class NoteList extends ArrayList {
}
