package app.reader;

import app.publication.Bible;

/**
 * The information page of a book collection of the layout screen.
 */
public class InfoFragment {
    public interface Listener {
        void showBibleInfo(Bible collection);

        void onBibleRemoved(Bible collection);

        boolean onCollectionSelected(Bible collection, boolean selected);
    }
}
