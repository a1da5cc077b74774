/*
 * Wraps SeekBar's change callback so the listener sees only changes the user makes, not progress
 * set from code. It also tints the track, the progress and the thumb with single colours.
 */
package widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.widget.SeekBar;

/**
 * A seek bar that reports only the changes the user makes (dragging or tapping), with settable
 * track and progress colours.
 */
public class ValueSlider extends SeekBar {

    public interface OnValueChangeListener {
        void onValueChanged(ValueSlider slider, int value);
    }

    public ValueSlider(Context context) {
        super(context);
    }

    /**
     * This overload takes the slider's own listener type and replaces any listener set before;
     * touch start and stop are ignored.
     */
    public void setOnSeekBarChangeListener(final OnValueChangeListener listener) {
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    listener.onValueChanged(ValueSlider.this, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
    }

    public void setBarColor(int color) {
        setProgressBackgroundTintList(ColorStateList.valueOf(color));
    }

    public void setProgressColor(int color) {
        // The thumb takes the progress colour too, so the handle matches the filled part of the
        // bar.
        setProgressTintList(ColorStateList.valueOf(color));
        setThumbTintList(ColorStateList.valueOf(color));
    }
}
