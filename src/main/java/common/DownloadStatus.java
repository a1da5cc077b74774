/*
 * Three working stages followed by three end states: success, failure and cancellation.
 */
package common;

/**
 * Where a queued download stands (see AudioDownloadManager).
 */
public enum DownloadStatus {
    PENDING,
    FETCHING_DOWNLOAD_LOCATION,
    DOWNLOADING,
    DOWNLOAD_SUCCESSFUL,
    DOWNLOAD_FAILED,
    DOWNLOAD_CANCELLED
}
