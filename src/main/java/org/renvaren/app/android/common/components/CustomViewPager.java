/*
 * Wraps ViewPager so a flag can stop it from reacting to touches. When swiping is off, both touch
 * methods return false without calling ViewPager, so it neither starts a drag nor takes touches
 * away from its children. Page changes made in code through the pager still work.
 */
package org.renvaren.app.android.common.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager whose swiping can be turned off; the page can then only be changed from code.
 */
public class CustomViewPager extends ViewPager {
    /** Implemented by screens that own a CustomViewPager. */
    public interface SwipeListener {
    }

    private boolean swipeable = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeable(boolean swipeable) {
        this.swipeable = swipeable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so ViewPager never sees the event while swiping is off.
        return swipeable && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeable && super.onTouchEvent(event);
    }
}
