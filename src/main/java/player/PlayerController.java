/*
 * An image button that cycles the repeat mode. Each tap picks the next available mode through
 * nextMode, shows its icon through setRepeatMode, then tells the PlayerListener. Calling
 * setRepeatMode directly updates the icon without notifying the listener.
 */
package player;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageButton;

import java.util.EnumSet;

import app.main.R;
import app.playback.RepeatMode;

/**
 * The audio bar's repeat button: shows the repeat mode in force and, on each tap, moves on to
 * the next of the modes available for the page.
 */
public class PlayerController extends AppCompatImageButton {
    private RepeatMode repeatMode = RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE;
    /**
     * Until setAvailableRepeatModes is called, taps cycle among these three modes only.
     */
    private EnumSet<RepeatMode> availableModes = EnumSet.of(RepeatMode.REPEAT_OFF_STOP_AT_END_OF_PAGE,
            RepeatMode.REPEAT_OFF_CONTINUE_TO_NEXT_PAGE, RepeatMode.REPEAT_PAGE);
    private PlayerListener listener;

    public PlayerController(Context context) {
        super(context);
        setImageResource(iconFor(repeatMode));
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The mode changes before the listener is called, so getRepeatMode inside the
                // callback already returns the new mode.
                setRepeatMode(nextMode());
                if (listener != null) {
                    listener.onRepeatModeChanged(repeatMode);
                }
            }
        });
    }

    /** The mode after the current one among the available modes, in declaration order. */
    RepeatMode nextMode() {
        RepeatMode[] modes = RepeatMode.values();
        int start = repeatMode.ordinal();
        // i runs up to modes.length, so the search wraps past the last constant and finally
        // reaches the current mode itself. A current mode that is not in the set still advances to
        // the next available one.
        for (int i = 1; i <= modes.length; i++) {
            RepeatMode mode = modes[(start + i) % modes.length];
            if (availableModes.contains(mode)) {
                return mode;
            }
        }
        // Reached only when the available set is empty; the mode then stays as it is.
        return repeatMode;
    }

    public RepeatMode getRepeatMode() {
        return repeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        this.repeatMode = repeatMode;
        setImageResource(iconFor(repeatMode));
    }

    public void setAvailableRepeatModes(EnumSet<RepeatMode> modes) {
        // The set is copied, so later changes to the caller's set have no effect. The current mode
        // is kept even if it is no longer in the set.
        this.availableModes = EnumSet.copyOf(modes);
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    public void setIconColor(int color) {
        setImageTintList(ColorStateList.valueOf(color));
    }

    private static int iconFor(RepeatMode mode) {
        switch (mode) {
            case REPEAT_OFF_CONTINUE_TO_NEXT_PAGE:
                return R.drawable.ic_repeat_continue;
            case REPEAT_PAGE:
                return R.drawable.ic_repeat_page;
            case REPEAT_SELECTION:
                return R.drawable.ic_repeat_selection;
            // REPEAT_OFF_STOP_AT_END_OF_PAGE, and any mode not listed above, uses the plain
            // repeat-off icon.
            default:
                return R.drawable.ic_repeat_off;
        }
    }
}
