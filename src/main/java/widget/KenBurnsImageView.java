/*
 * Extends the library's panning and zooming view with tap handling. A TapDetector reads the
 * listener through a lambda at each tap, so the listener can be set after construction. Touch
 * events reach the detector before the base view.
 */
package widget;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.flaviofaria.kenburnsview.KenBurnsView;

/** A page's picture panned and zoomed (Ken Burns); taps on it go to the page's tap listener. */
public class KenBurnsImageView extends KenBurnsView {

    private final GestureDetector detector;
    private OnScreenTapListener tapListener;

    public KenBurnsImageView(Context context) {
        super(context);
        detector = TapDetector.create(context, () -> tapListener);
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The base view sees the event only when the detector did not consume it.
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
