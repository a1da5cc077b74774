/*
 * Captures a collection, a reference and a source number when constructed, and on each run passes
 * them unchanged to the activity's reference-link handler, so that opening a reference can be
 * deferred as a Runnable.
 */
package app.main;

import app.publication.Bible;
import app.publication.Reference;

/**
 * Opens a reference again once its chapter is ready (AppController.download).
 */
public class ChapterPrepareCallback implements Runnable {
    private final MainActivity activity;
    private final Bible currentCollection;
    private final Reference reference;
    private final int source;

    public ChapterPrepareCallback(MainActivity activity, Bible currentCollection, Reference reference, int source) {
        this.activity = activity;
        this.currentCollection = currentCollection;
        this.reference = reference;
        this.source = source;
    }

    @Override
    public void run() {
        // The fields are final, so every run repeats exactly the same call.
        activity.onReferenceLinkClicked(currentCollection, reference, source);
    }
}
