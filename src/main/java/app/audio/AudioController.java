/*
 * Tracks whether audio is on and which session is current, and calls the listener after every
 * turnOn and turnOff so the audio bar redraws. play turns audio on first, then hands the book and
 * chapter to the chapter player if one is set.
 */
package app.audio;

import java.util.function.BiConsumer;

import app.publication.Chapter;
import app.publication.Publication;

/**
 * Whether the reader has audio turned on, and the audio session of the chapter playing. The
 * screen that shows the audio bar listens for changes (refresh).
 */
public class AudioController {
    private boolean on = false;
    private AudioSession session;
    private Runnable listener;
    private BiConsumer<Publication, Chapter> chapterPlayer;

    public boolean isOn() {
        return on;
    }

    public void turnOn() {
        on = true;
        refresh();
    }

    /** Plays the chapter of the book the reader turns to: audio is turned on and the screen plays it. */
    public void play(Publication book, Chapter chapter) {
        turnOn();
        // With no chapter player, audio is turned on and refreshed but nothing starts playing.
        if (chapterPlayer != null) {
            chapterPlayer.accept(book, chapter);
        }
    }

    /** The screen that opens a chapter and plays its audio. */
    public void setChapterPlayer(BiConsumer<Publication, Chapter> chapterPlayer) {
        this.chapterPlayer = chapterPlayer;
    }

    public void turnOff() {
        on = false;
        if (session != null) {
            // Turning off deactivates the session but keeps it; turnOn does not reactivate it, so
            // isReady stays false until it is set active again.
            session.setActive(false);
        }
        refresh();
    }

    public AudioSession getSession() {
        return session;
    }

    public void setSession(AudioSession session) {
        // Setting a session does not call refresh; a caller that needs the bar redrawn calls
        // refresh itself.
        this.session = session;
    }

    /** Audio is on and a session is there to play. */
    public boolean isReady() {
        return on && session != null && session.isActive();
    }

    public void setListener(Runnable listener) {
        this.listener = listener;
    }

    /** Tells the screen showing the audio bar to show the current state. */
    public void refresh() {
        if (listener != null) {
            listener.run();
        }
    }
}
