/*
 * Wraps one reference for a playlist entry; the reference may be null, so check hasReference
 * before reading it.
 */
package playlist;

import app.publication.Reference;

/** One reference of a playlist the reader plays through. */
public class PlaylistItem {
    private final Reference reference;

    public PlaylistItem(Reference reference) {
        this.reference = reference;
    }

    public boolean hasReference() {
        return reference != null;
    }

    public Reference getReference() {
        return reference;
    }
}
