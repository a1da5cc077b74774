package media;

import java.util.ArrayList;

/**
 * The videos of a page, in the order they were written into it; a video's link "VIDEO-n" is its
 * position here.
 */
public class VideoList extends ArrayList<VideoItem> {
}
