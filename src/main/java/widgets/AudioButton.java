/*
 * Shows the playback state as a drawable resource: each state change swaps the image through
 * iconFor. The colour is applied separately as an image tint. A new button starts as PAUSED, with
 * the play icon.
 */
package widgets;

import android.content.Context;
import android.content.res.ColorStateList;

import androidx.appcompat.widget.AppCompatImageButton;

import app.audio.PlaybackState;
import app.main.R;

/**
 * The audio bar's play button: a pause icon while playing, an hourglass while the audio is
 * prepared, a play icon otherwise.
 */
public class AudioButton extends AppCompatImageButton {
    private PlaybackState state = PlaybackState.PAUSED;

    public AudioButton(Context context) {
        super(context);
        // The icon is set at construction so the button never shows empty before the first
        // setState.
        setImageResource(iconFor(state));
    }

    public PlaybackState getAudioState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
        setImageResource(iconFor(state));
    }

    public void setIconFor(PlaybackState state, int color) {
        setState(state);
        setIconColor(color);
    }

    public void setIconColor(int color) {
        setImageTintList(ColorStateList.valueOf(color));
    }

    private static int iconFor(PlaybackState state) {
        switch (state) {
            case PLAYING:
                return R.drawable.ic_pause;
            case PREPARING:
                return R.drawable.ic_audio_preparing;
            // PAUSED and every state other than PLAYING and PREPARING show the play icon.
            default:
                return R.drawable.ic_play;
        }
    }
}
