package common;

/**
 * The audio player's configuration as the host application hands it to the screens
 * (BottomNavFragment.getPlayerConfig()).
 */
public class PlayerConfig {
}
