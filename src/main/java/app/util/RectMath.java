/*
 * Static RectF helpers; a zero-height rectangle gives an infinite or NaN ratio, as float division
 * does.
 */
package app.util;

import android.graphics.RectF;

/**
 * Rectangle sums of the Ken Burns pictures.
 */
public abstract class RectMath {

    /** The aspect ratio of the rectangle: its width over its height. */
    public static float getRatio(RectF rect) {
        return rect.width() / rect.height();
    }
}
