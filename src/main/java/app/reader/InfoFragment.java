/*
 * Declares the host callback for the collection information page: the Bible listener plus a
 * selection toggle whose boolean answer returns to the caller.
 */
package app.reader;

import app.landatro.ReaderCallbacks;
import app.publication.Bible;

/**
 * The information page of a book collection of the layout screen; its host is also told of
 * collections added from the online Bibles.
 */
public class InfoFragment {
    public interface Listener extends ReaderCallbacks.BibleListener {
        boolean onCollectionSelected(Bible collection, boolean selected);
    }
}
