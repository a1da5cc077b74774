package video;

import common.DownloadItem;

/**
 * The download of a video file of a media source.
 */
public class VideoDownload extends DownloadItem {
}
