/*
 * A holder for one listener interface that cannot be instantiated; the page's viewer button
 * reports to that interface.
 */
package app.layout;

/** The layout of the reader's chapter pages. */
public final class ChapterLayout {

    private ChapterLayout() {
    }

    /** The host of the pages: the button naming the page's collection switches the viewer. */
    public interface OnLayoutListener {
        void onViewerButtonClicked();
    }
}
