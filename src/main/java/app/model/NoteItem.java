package app.model;

public class NoteItem {
}
