/*
 * Pairs a reference with the marked-up text shown for a search match; both values are fixed at
 * construction.
 */
package app.publication;

/**
 * A search result: where the match is and the text around it, with the match marked up.
 */
public class ResultSnippet {

    private final Reference reference;
    private final String text;

    public ResultSnippet(Reference reference, String text) {
        this.reference = reference;
        this.text = text;
    }

    public Reference getReference() {
        return reference;
    }

    public String getText() {
        return text;
    }
}
