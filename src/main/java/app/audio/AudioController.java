package app.audio;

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

    public boolean isOn() {
        return on;
    }

    public void turnOn() {
        on = true;
        refresh();
    }

    /** Plays the chapter of the book the reader turns to: audio is turned on for it. */
    public void play(Publication book, Chapter chapter) {
        turnOn();
    }

    public void turnOff() {
        on = false;
        if (session != null) {
            session.setActive(false);
        }
        refresh();
    }

    public AudioSession getSession() {
        return session;
    }

    public void setSession(AudioSession session) {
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
