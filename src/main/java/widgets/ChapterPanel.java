/*
 * A Scroller that replaces the duration of every scroll it starts once setDuration was given a
 * positive value. The pager calls startScroll with a duration of its own, which is used only while
 * the set duration is 0 or less.
 */
package widgets;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The scroller put into the book pagers so that a page turn can be given its own duration
 * (ViewPager's own scroller picks the duration itself).
 */
public class ChapterPanel extends Scroller {
    private int duration = 0;

    public ChapterPanel(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /** In milliseconds; 0 keeps the pager's duration. */
    public void setDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration > 0 ? this.duration : duration);
    }
}
