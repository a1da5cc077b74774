/*
 * Draws a row of gray bars rising from the bottom edge. setActive starts or stops the animation:
 * each draw while active picks new random heights and posts the next redraw 80 ms later. A draw
 * while inactive leaves every bar at 5% of the height and posts nothing, so the loop ends by
 * itself.
 */
package visual;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import java.util.Random;

/**
 * Moving bars shown while a stream plays; still and low while it does not.
 */
public class Visualizer extends View {
    private static final int BARS = 24;
    private static final long FRAME_MS = 80;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] levels = new float[BARS];
    private final Random random = new Random();
    private boolean active = false;

    public Visualizer(Context context) {
        super(context);
        paint.setColor(Color.GRAY);
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Each bar takes half of its slot. A 480 px wide view gives 10 px bars in 20 px slots, and
        // the 0.5 offset centres bar 0 from 5 to 15 px.
        float barWidth = getWidth() / (float) (BARS * 2);
        for (int i = 0; i < BARS; i++) {
            levels[i] = active ? 0.2f + 0.8f * random.nextFloat() : 0.05f;
            float left = barWidth * (2 * i + 0.5f);
            canvas.drawRect(left, getHeight() * (1 - levels[i]), left + barWidth, getHeight(), paint);
        }
        if (active) {
            postInvalidateDelayed(FRAME_MS);
        }
    }
}
