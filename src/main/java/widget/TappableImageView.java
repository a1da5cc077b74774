/*
 * An image view built from a layout that passes touches through TapDetector first. The lambda
 * reads tapListener at tap time, so setOnScreenTapListener may come later. Only touches the
 * detector leaves unconsumed reach the image view's own handling.
 */
package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/** The picture at the top of a page: taps and double taps on it go to the page's tap listener. */
public class TappableImageView extends AppCompatImageView {

    private final GestureDetector detector;
    private OnScreenTapListener tapListener;

    public TappableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = TapDetector.create(context, () -> tapListener);
    }

    public void setOnScreenTapListener(OnScreenTapListener listener) {
        this.tapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return detector.onTouchEvent(event) || super.onTouchEvent(event);
    }
}
