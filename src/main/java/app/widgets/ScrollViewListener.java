/*
 * Receives the view plus its new and old scroll offsets in pixels from ObservableScrollView.
 */
package app.widgets;

/** Told when an ObservableScrollView scrolls. */
public interface ScrollViewListener {
    void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldX, int oldY);
}
