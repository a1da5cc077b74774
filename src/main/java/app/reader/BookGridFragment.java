/*
 * Declares only the host callback for a tapped book's index.
 */
package app.reader;

/**
 * The books of the current collection as a grid; a tap opens the book.
 */
public class BookGridFragment {
    public interface Listener {
        void onBookSelected(int index);
    }
}
