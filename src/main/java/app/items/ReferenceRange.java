/*
 * Wraps a single reference, fixed at construction, and reports it usable only when it is present
 * and carries a book.
 */
package app.items;

import app.publication.Reference;

/**
 * The passage a chapter page covers when it is not a whole chapter (e.g. 3:16-4:2).
 */
public class ReferenceRange {
    private final Reference reference;

    public ReferenceRange(Reference reference) {
        this.reference = reference;
    }

    public Reference getReference() {
        return reference;
    }

    /** A range needs a reference with a book. */
    public boolean isValid() {
        // A null reference gives false rather than throwing.
        return reference != null && reference.hasBook();
    }
}
