/*
 * Finds a media file by an exact, case-sensitive match of its name and skips files whose name is
 * null. The first match in list order wins.
 */
package app.common;

import java.util.ArrayList;

/**
 * Media files by file name.
 */
public class MediaFileList extends ArrayList<MediaFile> {

    /** The file whose name is the link target, e.g. "video1.mp4"; null if there is none. */
    public MediaFile find(String href) {
        for (MediaFile file : this) {
            if (file.getFileName() != null && file.getFileName().equals(href)) {
                return file;
            }
        }
        return null;
    }
}
