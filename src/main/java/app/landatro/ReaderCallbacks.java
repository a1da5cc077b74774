/*
 * A holder class whose only member is a one-method listener interface, which is handed the Bible
 * just added.
 */
package app.landatro;

import app.publication.Bible;

/**
 * What the online-Bibles screens tell the host activity.
 */
public class ReaderCallbacks {
    /** Told when a collection from the online Bibles has been added to the library. */
    public interface BibleListener {
        void onBibleAdded(Bible bible);
    }
}
