package media;

/**
 * The playback settings as the host application hands them to the screens
 * (BottomNavFragment.getPlaybackSettings()).
 */
public class PlaybackSettings {
}
