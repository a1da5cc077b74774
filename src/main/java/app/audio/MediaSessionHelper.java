/*
 * Attaches a media session to an activity so that its media and volume keys reach the app's music
 * stream.
 */
package app.audio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.session.MediaSession;

import app.ui.MediaController;

/**
 * The app's media session: the activity it is attached to sends its media and volume keys to the
 * app's audio (the music stream) instead of the ringer.
 */
public class MediaSessionHelper {
    private MediaSession session;

    public void attach(Activity activity, MediaController media) {
        // The session is created once per helper and reused when another activity attaches, so all
        // attached activities share its controller.
        if (session == null) {
            session = new MediaSession(activity.getApplicationContext(), activity.getPackageName());
        }
        activity.setMediaController(session.getController());
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
}
