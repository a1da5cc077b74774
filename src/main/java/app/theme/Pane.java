/*
 * Pairs a fixed id with a changeable role, which starts as MAIN until setType changes it.
 */
package app.theme;

/**
 * A pane of the reader, named by its id (a book tab type, or the assistant's pane).
 */
public class Pane {

    private final String id;
    private PaneType type = PaneType.MAIN;

    public Pane(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public PaneType getType() {
        return type;
    }

    public void setType(PaneType type) {
        this.type = type;
    }
}
