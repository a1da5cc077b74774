/*
 * Its single method carries no value, only the fact of a change.
 */
package widget;

/** Told when a pinch on a page changed the text size. */
public interface FontSizeListener {
    void onFontSizeChanged();
}
