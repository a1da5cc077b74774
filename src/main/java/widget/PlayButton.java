/*
 * Paints the button itself rather than showing an image. The setters store style, size, colour,
 * ring and playback state and ask for a redraw; size asks for a new layout instead. onDraw builds
 * the picture from these fields around the view's centre. The radius comes from the chosen size,
 * not from the view's bounds, so a view smaller than that size clips the drawing.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.appcompat.widget.AppCompatImageButton;

import app.audio.PlaybackState;
import app.model2.PlayButtonSize;
import app.model2.PlayButtonStyle;

/**
 * A round play button that draws its state: a triangle to play, two bars to pause, an open ring
 * while the audio is being prepared.
 */
public class PlayButton extends AppCompatImageButton {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private PlayButtonStyle buttonStyle = PlayButtonStyle.ARROW;
    private PlayButtonSize buttonSize = PlayButtonSize.NORMAL;
    private int color = Color.GRAY;
    private boolean outerCircle = false;
    private PlaybackState state = PlaybackState.PAUSED;

    public PlayButton(Context context) {
        super(context);
        setBackgroundColor(Color.TRANSPARENT);
    }

    public void setButtonStyle(PlayButtonStyle buttonStyle) {
        this.buttonStyle = buttonStyle;
        invalidate();
    }

    public void setButtonSize(PlayButtonSize buttonSize) {
        this.buttonSize = buttonSize;
        requestLayout();
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    public void setOuterCircle(boolean outerCircle) {
        this.outerCircle = outerCircle;
        invalidate();
    }

    public PlaybackState getState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
        invalidate();
    }

    /** The drawn button's width and height in pixels. */
    public int getButtonSizeInPixels() {
        // LARGE is 96 dp and any other size 56 dp; at a density of 3.0 a normal button is 168 px.
        int dp = buttonSize == PlayButtonSize.LARGE ? 96 : 56;
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = getButtonSizeInPixels() / 2f;
        paint.setColor(color);
        // The ring is a stroke one twelfth of the radius wide, and everything inside shrinks to
        // 85%. An 84 px radius gives a 7 px ring and a 71.4 px inner radius.
        if (outerCircle) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(radius / 12);
            canvas.drawCircle(cx, cy, radius, paint);
            radius = radius * 0.85f;
        }
        int symbolColor = color;
        // A filled disc turns the symbol white so it shows against the disc; other styles draw the
        // symbol in the button colour.
        if (buttonStyle == PlayButtonStyle.FILLED_CIRCLE) {
            paint.setStyle(Paint.Style.FILL);
            canvas.drawCircle(cx, cy, radius, paint);
            symbolColor = Color.WHITE;
        }
        paint.setColor(symbolColor);
        // The symbol fits a square reaching s in each direction from the centre, with s being 45%
        // of the inner radius.
        float s = radius * 0.45f;
        switch (state) {
            case PLAYING:
                paint.setStyle(Paint.Style.FILL);
                // Two pause bars, each 0.55 s wide, with a 0.5 s gap around the centre.
                canvas.drawRect(cx - s * 0.8f, cy - s, cx - s * 0.25f, cy + s, paint);
                canvas.drawRect(cx + s * 0.25f, cy - s, cx + s * 0.8f, cy + s, paint);
                break;
            case PREPARING:
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(s / 4);
                // Three quarters of a circle starting at the 3 o'clock position; the open quarter
                // marks preparing.
                canvas.drawArc(new RectF(cx - s, cy - s, cx + s, cy + s), 0, 270, false, paint);
                break;
            // PAUSED and any other state draw the play triangle. Its left edge is at -0.6 s and
            // its tip at +s, so it sits a little right of centre.
            default:
                paint.setStyle(Paint.Style.FILL);
                Path path = new Path();
                path.moveTo(cx - s * 0.6f, cy - s);
                path.lineTo(cx + s, cy);
                path.lineTo(cx - s * 0.6f, cy + s);
                path.close();
                canvas.drawPath(path, paint);
                break;
        }
    }
}
