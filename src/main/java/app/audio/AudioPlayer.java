/*
 * Wraps one android MediaPlayer at a time. Every open goes through newMediaPlayer, which releases
 * the previous player, resets the error state and installs the completion and error callbacks; a
 * successful open ends in opened() and a failed one in fail(). Assets, files and openStream are
 * prepared synchronously, while start() with a stream URL prepares in the background and reports
 * through the Listener and any pending whenPrepared action. Listening time runs from play() to
 * pause, stop, release or completion, and goes out with the attached analytics events. Calls made
 * while nothing is prepared are ignored.
 */
package app.audio;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.SystemClock;
import android.util.Log;

import app.model2.MetadataList;
import media.PlaybackResult;

import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;

/**
 * Plays one audio file (from the app's assets, a local file or a stream URL) with
 * android.media.MediaPlayer: open, start, pause, seek, speed, completion.
 */
public class AudioPlayer {

    /** Called when the file has played to its end. */
    public interface OnCompletionListener {
        void onCompletion(AudioPlayer player);
    }

    /** Called when the player stops on its own (end of the file or an error). */
    public interface PlayerListener {
        void onPlayerEvent(AudioPlayer player);
    }

    /** For a stream started with start(): told when it can play or has failed. */
    public interface Listener {
        void onPrepared(AudioPlayer player);

        void onError(AudioPlayer player, int errorCode, String errorMessage);
    }

    private final Context context;
    private MediaPlayer mediaPlayer;
    /**
     * Guards every MediaPlayer call. Only opened() sets it; release() and the error callback clear
     * it.
     */
    private boolean prepared = false;
    /**
     * Set by opened() and cleared by the first play(), so the play event goes out once per opened
     * track.
     */
    private boolean newTrack = false;
    private String source = "";
    private String errorDetails = "";
    /**
     * NONE until a failure is recorded; every new open resets it.
     */
    private PlaybackResult errorResult = PlaybackResult.NONE;
    private MetadataList metadata;
    /**
     * Kept across opens, so opened() can reapply a non-default speed to the next track.
     */
    private float speed = 1.0F;
    private OnCompletionListener completionListener;
    /**
     * Holds one pending action only: a later whenPrepared call replaces an earlier action that has
     * not run yet.
     */
    private Runnable preparedAction;
    private PlayerListener listener;
    private Listener streamListener;
    private String streamUrl;
    private String userAgent;
    private String stationId = "";
    /**
     * elapsedRealtime in ms when the current listening interval began, or -1 while no interval is
     * being timed.
     */
    private long playStartedAt = -1;
    private final AudioAnalytics analytics = new AudioAnalytics();

    public AudioPlayer(Context context) {
        this.context = context;
    }

    /** Speed needs PlaybackParams (Android 6). */
    public static boolean isSpeedSupported() {
        return android.os.Build.VERSION.SDK_INT >= 23;
    }

    public boolean openAsset(AssetManager assets, String path) {
        MediaPlayer player = newMediaPlayer(path);
        try {
            AssetFileDescriptor fd = assets.openFd(path);
            // An asset can lie inside a larger packaged file, so the descriptor's offset and
            // length mark where its data is.
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            fd.close();
            // prepare() blocks until the file can play, so opened() can mark the player prepared
            // at once.
            player.prepare();
        } catch (Exception e) {
            // fail() logs the error, records its message and releases the new player, so
            // isPrepared() stays false.
            return fail(e);
        }
        return opened();
    }

    public boolean openFile(Context context, String path) {
        MediaPlayer player = newMediaPlayer(path);
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            return fail(e);
        }
        return opened();
    }

    /** The stream is prepared before this returns, as a file is (the caller checks isPrepared()). */
    public boolean openStream(String url) {
        // prepare() blocks the calling thread until the stream can play or fails.
        MediaPlayer player = newMediaPlayer(url);
        try {
            player.setDataSource(url);
            player.prepare();
        } catch (Exception e) {
            return fail(e);
        }
        return opened();
    }

    private MediaPlayer newMediaPlayer(String source) {
        // release() first reports the previous track's listening time and frees its player, and
        // the error fields are reset so they describe only this source.
        release();
        this.source = source;
        errorDetails = "";
        errorResult = PlaybackResult.NONE;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Sending the time first resets playStartedAt, so a listener that opens the next
                // track does not report the same interval again through release().
                sendListenedTime();
                if (completionListener != null) {
                    completionListener.onCompletion(AudioPlayer.this);
                }
                if (listener != null) {
                    listener.onPlayerEvent(AudioPlayer.this);
                }
            }
        });
        mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Clearing prepared makes later calls no-ops. Returning true marks the error as
                // handled, so MediaPlayer does not also call the completion listener.
                errorDetails = "MediaPlayer error " + what + "/" + extra;
                errorResult = PlaybackResult.PLAYER_ERROR;
                prepared = false;
                if (streamListener != null) {
                    streamListener.onError(AudioPlayer.this, what, errorDetails);
                }
                if (listener != null) {
                    listener.onPlayerEvent(AudioPlayer.this);
                }
                return true;
            }
        });
        return mediaPlayer;
    }

    /**
     * Sets newTrack so that the first play() sends the play event. The speed is reapplied here
     * because applySpeed needs a prepared player.
     */
    private boolean opened() {
        prepared = true;
        newTrack = true;
        if (speed != 1.0F) {
            applySpeed();
        }
        return true;
    }

    private boolean fail(Exception e) {
        Log.e("AB-Audio", "Cannot open " + source, e);
        // Some exceptions have no message; their toString is used instead, so errorDetails is
        // never null after a failure.
        errorDetails = e.getMessage() != null ? e.getMessage() : e.toString();
        errorResult = PlaybackResult.PLAYER_ERROR;
        release();
        return false;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** Runs the action now if the file is prepared, else once it is (a stream). */
    public void whenPrepared(Runnable action) {
        preparedAction = action;
        // If the player is not prepared yet, the action waits for the stream's onPrepared
        // callback.
        if (prepared) {
            runPreparedAction();
        }
    }

    private void runPreparedAction() {
        Runnable action = preparedAction;
        preparedAction = null;
        if (action != null) {
            action.run();
        }
    }

    public PlaybackResult getErrorResult() {
        // Never returns NONE: with no recorded failure (for example before any open) it still
        // reports PLAYER_ERROR.
        return errorResult != PlaybackResult.NONE ? errorResult : PlaybackResult.PLAYER_ERROR;
    }

    public String getErrorDetails() {
        return errorDetails;
    }

    public String getSource() {
        return source;
    }

    public void setMetadata(MetadataList metadata) {
        this.metadata = metadata;
    }

    public MetadataList getMetadata() {
        return metadata;
    }

    /** True from opening a file until it is first started. */
    public boolean isNewTrack() {
        return newTrack;
    }

    public AudioAnalytics getAnalytics() {
        return analytics;
    }

    public void setOnCompletionListener(OnCompletionListener completionListener) {
        this.completionListener = completionListener;
    }

    public void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    /**
     * The overload is chosen by the argument's type, so the stream Listener and the PlayerListener
     * are kept apart and both can be set.
     */
    public void setListener(Listener streamListener) {
        this.streamListener = streamListener;
    }

    /** The stream start() opens (a radio station). */
    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    /** Sent as the User-Agent header of the stream request. */
    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setStationId(String stationId) {
        this.stationId = stationId;
    }

    /**
     * Plays an opened file. With a stream URL set and nothing opened yet, opens the stream
     * instead and tells the Listener once it can play.
     */
    public void start() {
        // A stream is opened only while no player exists, that is, before any open or after
        // release(). Once the stream is open, start() plays it.
        if (mediaPlayer == null && streamUrl != null) {
            openStationStream();
            return;
        }
        play();
    }

    /** Opens the file of the container (the app's assets) to play it. */
    public boolean play(AssetManager container, String path) {
        return openAsset(container, path);
    }

    public void play() {
        // Ignored until a file is prepared, so a start() on a stream that is still preparing plays
        // nothing.
        if (prepared && mediaPlayer != null) {
            // A new track's play event (attached by the viewer) goes to the app's analytics.
            if (newTrack && analytics.getPlayEvent() != null && context.getApplicationContext() instanceof app.ui.AppHost) {
                ((app.ui.AppHost) context.getApplicationContext()).getAnalytics().trackAudioPlay(analytics.getPlayEvent());
            }
            mediaPlayer.start();
            newTrack = false;
            // Only the first play() of an interval sets the start. Example: play at 10 000 ms,
            // play again at 15 000 ms and pause at 40 000 ms reports 30 s.
            if (playStartedAt < 0) {
                playStartedAt = SystemClock.elapsedRealtime();
            }
        }
    }

    /** When playback ends, the track's duration event (if attached) goes out with the seconds listened. */
    private void sendListenedTime() {
        // The time is sent in whole seconds by integer division: 65 400 ms gives 65.
        if (playStartedAt >= 0 && analytics.getDurationEvent() != null && context.getApplicationContext() instanceof app.ui.AppHost) {
            analytics.getDurationEvent().withAttribute("duration", (SystemClock.elapsedRealtime() - playStartedAt) / 1000);
            ((app.ui.AppHost) context.getApplicationContext()).getAnalytics().trackAudioDuration(analytics.getDurationEvent());
        }
        // Reset even when nothing was sent, so time never carries over into the next interval.
        playStartedAt = -1;
    }

    private void openStationStream() {
        MediaPlayer player = newMediaPlayer(streamUrl);
        // prepareAsync() returns at once. Here opened(), then the Listener, then the pending
        // action run in that order, so the action already sees isPrepared() true.
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                opened();
                if (streamListener != null) {
                    streamListener.onPrepared(AudioPlayer.this);
                }
                runPreparedAction();
            }
        });
        try {
            // The header map is empty unless a user agent was set.
            java.util.Map<String, String> headers = new java.util.HashMap<>();
            if (userAgent != null) {
                headers.put("User-Agent", userAgent);
            }
            player.setDataSource(context, android.net.Uri.parse(streamUrl), headers);
            player.prepareAsync();
        } catch (Exception e) {
            fail(e);
            // A failure while setting up the stream reaches the Listener with code -1. Later
            // failures arrive through the error callback with MediaPlayer's own codes.
            if (streamListener != null) {
                streamListener.onError(this, -1, errorDetails);
            }
        }
    }

    public void pause() {
        if (prepared && mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
        // Called even when nothing was playing; with no interval timed it sends nothing.
        sendListenedTime();
    }

    public void stop() {
        if (prepared && mediaPlayer != null) {
            // Pausing and seeking to 0 keeps the player prepared, so play() starts again from the
            // beginning without reopening.
            mediaPlayer.pause();
            mediaPlayer.seekTo(0);
        }
        sendListenedTime();
    }

    public void release() {
        // Reports the listening time before the player is freed, so an interval cut short by
        // opening another track is still counted.
        sendListenedTime();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer != null && mediaPlayer.isPlaying();
    }

    /** In milliseconds. */
    public void seekTo(long position) {
        if (prepared && mediaPlayer != null) {
            // MediaPlayer takes the position as an int of milliseconds.
            mediaPlayer.seekTo((int) position);
        }
    }

    /** In milliseconds; 0 before the file is prepared. */
    public long getDuration() {
        // MediaPlayer can report -1 when it knows no duration, as for a live stream; that is
        // turned into 0.
        return prepared && mediaPlayer != null ? Math.max(0, mediaPlayer.getDuration()) : 0L;
    }

    /** In milliseconds. */
    public long getCurrentPosition() {
        return prepared && mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0L;
    }

    /** 1.0 is normal speed. */
    public void setSpeed(float speed) {
        // The speed is stored even when it cannot be applied yet, so the next opened() applies it.
        this.speed = speed;
        applySpeed();
    }

    public float getSpeed() {
        return speed;
    }

    private void applySpeed() {
        if (prepared && mediaPlayer != null && isSpeedSupported()) {
            // Read before the params are set, because setting them changes whether the player is
            // playing.
            boolean playing = mediaPlayer.isPlaying();
            try {
                PlaybackParams params = mediaPlayer.getPlaybackParams().setSpeed(speed);
                mediaPlayer.setPlaybackParams(params);
                // Setting the params starts a paused player; keep it paused.
                if (!playing) {
                    mediaPlayer.pause();
                }
            } catch (Exception e) {
                // A speed the device rejects is only logged; the stored speed stays, so getSpeed()
                // still returns it.
                Log.w("AB-Audio", "Speed " + speed + " not applied: " + e);
            }
        }
    }

    /** The analytics events the player's track belongs to (play and listened duration). */
    public static class AudioAnalytics {
        private AnalyticsEventAudioPlay playEvent;
        private AnalyticsEventAudioDuration durationEvent;

        public AudioAnalytics setPlayEvent(AnalyticsEventAudioPlay playEvent) {
            this.playEvent = playEvent;
            return this;
        }

        public AudioAnalytics setDurationEvent(AnalyticsEventAudioDuration durationEvent) {
            this.durationEvent = durationEvent;
            return this;
        }

        public AnalyticsEventAudioPlay getPlayEvent() {
            return playEvent;
        }

        public AnalyticsEventAudioDuration getDurationEvent() {
            return durationEvent;
        }
    }
}
