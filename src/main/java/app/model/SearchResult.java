/*
 * Adds no state of its own: it passes the reference and the context text straight to SearchHit.
 */
package app.model;

import app.publication.Reference;
import app.publication.SearchHit;

/** A passage the search found: where it is and the text round the match (see SearchHit). */
public class SearchResult extends SearchHit {

    public SearchResult(Reference reference, String contextText) {
        super(reference, contextText);
    }
}
