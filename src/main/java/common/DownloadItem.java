/*
 * Describes one queued download with progress, status and error fields that change as the transfer
 * runs. getUrl resolves the source: a given URL wins, else the server path, and isRemote
 * classifies the result. A download id of -1 marks a file the app fetches itself; any id of 0 or
 * more came from the system DownloadManager.
 */
package common;

import app.util.Downloadable;
import app.util.StringUtils;

/**
 * One file in the download queue: where it comes from (its URL, or its path on the download
 * server), the name it is saved under, the media source (asset) it belongs to, and how far the
 * download has got.
 */
public class DownloadItem implements Downloadable {
    private String fileName;
    private String path;
    private String url;
    private String mediaId;
    private int progress = 0;
    private int size = 0;
    /**
     * Starts as PENDING; only DOWNLOAD_CANCELLED makes isCancelled true.
     */
    private DownloadStatus status = DownloadStatus.PENDING;
    /**
     * 0 until an error code is set; getErrorId reports it.
     */
    private int errorCode = 0;
    private String errorMessage;
    private long downloadId = -1;

    public String getFileName() {
        return fileName;
    }

    /** Where the file is fetched from on the download server (see DownloadManagerBase.getPathFor). */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /** The URL the file is fetched from: the one given, or else its path on the server. */
    public String getUrl() {
        // E.g. an empty url and path "/audio/a.mp3" give "/audio/a.mp3", which isRemote does not
        // treat as remote.
        return StringUtils.isNotEmpty(url) ? url : path;
    }

    /** A file fetched over the network (an http or https URL). */
    public boolean isRemote() {
        String location = getUrl();
        // The prefix check is case-sensitive, and a null result counts as not remote.
        return location != null && (location.startsWith("http://") || location.startsWith("https://"));
    }

    /** The id of the media source (asset) the file belongs to. */
    public String getMediaId() {
        return mediaId;
    }

    /** Percent downloaded. */
    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    @Override
    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setStatus(DownloadStatus status) {
        this.status = status;
    }

    public boolean isCancelled() {
        return status == DownloadStatus.DOWNLOAD_CANCELLED;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    @Override
    public int getErrorId() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /** The id the system DownloadManager gave the file, or -1 when the app downloads it itself. */
    public long getDownloadId() {
        return downloadId;
    }

    public boolean isFromDownloadManager() {
        return downloadId >= 0;
    }
}
