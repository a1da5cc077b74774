/*
 * Pairs a player with an on/off flag. A session counts as active only while the flag is set and it
 * has a player.
 */
package app.audio;

/**
 * The audio of the chapter on show while it plays: its player.
 */
public class AudioSession {
    private final AudioPlayer player;
    private boolean active = true;

    public AudioSession(AudioPlayer player) {
        this.player = player;
    }

    public AudioPlayer getPlayer() {
        return player;
    }

    public boolean isActive() {
        return active && player != null;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
