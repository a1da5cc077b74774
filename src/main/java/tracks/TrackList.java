package tracks;

import java.util.ArrayList;

/**
 * A list of audio tracks.
 */
public class TrackList extends ArrayList {
}
