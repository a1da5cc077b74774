/*
 * Callback of PlayerController, called after a tap has already applied the new mode.
 */
package player;

import app.playback.RepeatMode;

/** Told when the user picks another repeat mode on the repeat control. */
public interface PlayerListener {
    void onRepeatModeChanged(RepeatMode mode);
}
