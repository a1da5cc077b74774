package app.model;

public class GlossaryEntry {
}
