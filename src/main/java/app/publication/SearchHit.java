/*
 * An immutable pair of a match's reference and its surrounding HTML text, set only through the
 * constructor.
 */
package app.publication;

/** One search result: where it is and the HTML text around the match. */
public class SearchHit {
    private final Reference reference;
    private final String contextText;

    public SearchHit(Reference reference, String contextText) {
        this.reference = reference;
        this.contextText = contextText;
    }

    public Reference getReference() {
        return reference;
    }

    public String getContextText() {
        return contextText;
    }
}
