/*
 * Passes each player event to ContentsFragment.hideDialog, together with the player this forwarder
 * was created for.
 */
package app.reader;

import app.audio.AudioPlayer;

public final class PlayerEventForwarder implements AudioPlayer.PlayerListener {
    public final AudioPlayer player;

    public PlayerEventForwarder(AudioPlayer player) {
        this.player = player;
    }

    @Override
    public final void onPlayerEvent(AudioPlayer audioPlayer) {
        ContentsFragment.hideDialog(player, audioPlayer);
    }
}
