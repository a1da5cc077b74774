/*
 * Tracks a page's audio as an ordered list of Player items, a cursor into it, a time offset, a
 * shown play state and the active AudioPlayer. Items are appended by createPlayer() and the cursor
 * moves on with moveToNext. getPosition adds the active player's position to the offset, giving
 * time across the whole page. The caller must keep the offset in step with the cursor through
 * startFrom. reset empties the list and zeroes the cursor and offset, but leaves the play state as
 * it was.
 */
package audio.download;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import app.audio.AudioPlayer;
import app.audio.PlaybackState;
import app.publication.ParseContext;

/**
 * The application's audio playback state (see AiAppBase.getPlaybackManager): the list of items
 * (audio files) of the page being played, the current one, the time at which it starts within
 * the page's audio (the durations of the items before it), the shown play state and the
 * player of the current item.
 */
public class PlaybackManager {
    private final List<Player> items = new ArrayList<>();
    /**
     * Starts at 0, so the first item created becomes the current one.
     */
    private int currentIndex = 0;
    private long offset = 0L;
    private PlaybackState state = PlaybackState.OFF;
    private AudioPlayer audioPlayer;

    /**
     * Null-safe checks that work on any player, not just this manager's.
     */
    public static boolean isActive(AudioPlayer player) {
        return player != null && player.isPrepared();
    }

    public static boolean isPlaying(AudioPlayer player) {
        return player != null && player.isPlaying();
    }

    /** Adds an item to the end of the list. */
    public Player createPlayer() {
        Player player = new Player();
        items.add(player);
        return player;
    }

    /** A new audio player (a stream of its own, such as a radio station). */
    public AudioPlayer createPlayer(Context context) {
        return new AudioPlayer(context);
    }

    public List<Player> getItems() {
        return items;
    }

    public boolean hasCurrentItem() {
        return currentIndex >= 0 && currentIndex < items.size();
    }

    /**
     * Null when the list is empty or moveToNext has gone past the last item.
     */
    public Player getCurrentItem() {
        return hasCurrentItem() ? items.get(currentIndex) : null;
    }

    public void moveToNext() {
        // Not bounded: past the last item hasCurrentItem turns false, and the offset is left for
        // the caller to move on.
        currentIndex++;
    }

    /** The current item starts at this time (ms) of the page's audio. */
    public void startFrom(long offset) {
        this.offset = offset;
    }

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    /** The time (ms) reached in the page's audio: the item's start plus its player's position. */
    public long getPosition() {
        // E.g. an offset of 90000 and a player position of 4500 give 94500; with no player, the
        // result is the offset alone.
        return offset + (audioPlayer != null ? audioPlayer.getCurrentPosition() : 0L);
    }

    public AudioPlayer getAudioPlayer() {
        return audioPlayer;
    }

    public void setAudioPlayer(AudioPlayer audioPlayer) {
        this.audioPlayer = audioPlayer;
        // Also hands the player to the current item, which marks that item as needing its settings
        // again; a null player clears only this manager's field.
        Player item = getCurrentItem();
        if (item != null && audioPlayer != null) {
            item.setAudioPlayer(audioPlayer);
        }
    }

    /** A player is set and prepared. */
    public boolean isActive() {
        return isActive(audioPlayer);
    }

    /** Items are loaded for a page. */
    public boolean isLoaded() {
        return !items.isEmpty();
    }

    /** The audio section the current item plays. */
    public ParseContext getChapter() {
        Player item = getCurrentItem();
        return item != null ? item.getAudioSection() : null;
    }

    public boolean hasChapter() {
        return getChapter() != null;
    }

    public PlaybackState getPlayState() {
        return state;
    }

    public void setState(PlaybackState state) {
        this.state = state;
    }

    /** Releases every item's player and empties the list. */
    public void reset() {
        for (Player item : items) {
            item.release();
        }
        items.clear();
        currentIndex = 0;
        offset = 0L;
        // The manager's own player is released separately from the items' players.
        if (audioPlayer != null) {
            audioPlayer.release();
            audioPlayer = null;
        }
    }
}
