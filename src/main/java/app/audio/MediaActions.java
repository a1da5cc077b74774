/*
 * Maps the notification's play and pause action strings to turning the audio controller on or off.
 * Any other action, including null, is ignored.
 */
package app.audio;

/**
 * The play and pause buttons of the media notification, acted on through the audio controller.
 */
public class MediaActions {
    public static final String PLAY = "androidx.media3.ui.notification.play";
    public static final String PAUSE = "androidx.media3.ui.notification.pause";

    private final AudioController controller;

    public MediaActions(AudioController controller) {
        this.controller = controller;
    }

    public void handle(String action) {
        if (PLAY.equals(action)) {
            controller.turnOn();
        } else if (PAUSE.equals(action)) {
            controller.turnOff();
        }
    }
}
