/*
 * The four states of a row's audio, from not downloaded through pending and downloading to
 * downloaded.
 */
package app.download;

/**
 * What the downloads list shows for a row's audio.
 */
public enum DownloadState {
    NOT_DOWNLOADED_YET,
    DOWNLOAD_PENDING,
    DOWNLOADING,
    DOWNLOADED
}
