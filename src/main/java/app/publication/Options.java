package app.publication;

/**
 * The EPUB entry of a book or book collection: the text of its epub element.
 */
public class Options {
    private String value = "";

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
