package app.publication;

/**
 * A marker of a paragraph being written and its text, e.g. "v" and "16".
 */
public class Segment extends TextItem {

    public Segment(String tag, String text) {
        super(tag, "", text);
    }
}
