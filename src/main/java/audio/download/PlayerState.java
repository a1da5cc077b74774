/*
 * A one-method callback; the anchor is the view the menu is shown against.
 */
package audio.download;

import android.view.View;

/**
 * What the book viewer asks of its activity about audio: showing the audio settings menu from
 * the bar's settings button.
 */
public interface PlayerState {
    void onShowAudioSettingsMenu(View anchor);
}
