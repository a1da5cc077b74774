package app.publication;

/**
 * A section heading of a book with the page it is on, as listed by Publication.buildNotes.
 */
public class Note {

    private int number;
    private String label;
    private String text;

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
