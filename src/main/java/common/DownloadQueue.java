package common;

/**
 * The download manager's queue: its first item is the file being downloaded.
 */
public class DownloadQueue extends DownloadBatch {
}
