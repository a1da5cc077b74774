/*
 * Builds a GestureDetector for the picture views. Each callback asks the Source for the current
 * listener, so a listener set or replaced after the view is made is still reached. The class
 * cannot be instantiated; create is its only entry.
 */
package widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

/** Turns single and double taps on a picture into calls to its OnScreenTapListener. */
final class TapDetector {

    /** Gives the picture's listener at the time of the tap (it may be set after the view is made). */
    interface Source {
        OnScreenTapListener get();
    }

    private TapDetector() {
    }

    static GestureDetector create(Context context, final Source source) {
        return new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event only when a listener exists lets the detector follow the
                // gesture; with no listener the touch goes to the view's own handling.
                return source.get() != null;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap is reported only once a double tap is ruled out, so a double tap
                // never also fires a single tap.
                if (source.get() != null) {
                    source.get().onScreenTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (source.get() != null) {
                    source.get().onScreenDoubleTap();
                }
                return true;
            }
        });
    }
}
