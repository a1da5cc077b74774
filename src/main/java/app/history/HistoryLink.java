/*
 * Wraps one scripture reference, fixed at construction, as the target of a history entry shown in
 * a page.
 */
package app.history;

import app.publication.Reference;

/**
 * A passage of the reading history that a page links to.
 */
public class HistoryLink {
    private final Reference reference;

    public HistoryLink(Reference reference) {
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }
}
