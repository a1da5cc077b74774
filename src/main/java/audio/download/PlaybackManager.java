package audio.download;

/**
 * The application's audio playback state (see AiAppBase.getPlaybackManager).
 */
public class PlaybackManager {
}
