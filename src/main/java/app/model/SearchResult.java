package app.model;

import app.publication.Reference;

/** A passage the search found: where it is. */
public class SearchResult {
    private final Reference reference;

    public SearchResult(Reference reference) {
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }
}
