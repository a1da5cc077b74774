/*
 * TapDetector calls one method per confirmed single tap or double tap.
 */
package widget;

/** Taps on a page (its text or its picture) that did not hit a link. */
public interface OnScreenTapListener {
    void onScreenTap();

    void onScreenDoubleTap();
}
