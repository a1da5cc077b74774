package app.media;

import java.util.HashMap;

/**
 * The local paths of media files that have been downloaded, by file name.
 */
public class MediaStore extends HashMap<String, String> {
}
