/*
 * Describes one lookup of a media file's local copy: the source asset, whether the file is audio
 * or video, the file item itself, and a Result that receives either the path or an error message.
 * Each request gets an increasing id from a counter shared by all requests, so callers can tell a
 * newer request from an older one. Each constructor sets exactly one of audioFile and video and
 * the matching mediaType.
 */
package app.audio;

import app.callbacks.Callback;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AudioFile;
import media.VideoItem;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A request for the local file of a media file (an audio file or a video) of a media source, and
 * its result: the path found, or why there is none.
 */
public class FileRequest {
    /**
     * Shared by every request. incrementAndGet is atomic, so requests built on different threads
     * never get the same id; the first id is 1.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    /** Where the file was found, or why it was not. */
    public static class Result {
        private String path;
        private String errorMessage;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getErrorMessage() {
            return errorMessage;
        }

        public void setErrorMessage(String errorMessage) {
            this.errorMessage = errorMessage;
        }
    }

    private final int id = ids.incrementAndGet();
    private final Asset asset;
    private final AssetKind mediaType;
    private final AudioFile audioFile;
    private final VideoItem video;
    private final Result result = new Result();
    private Callback retryAction;

    public FileRequest(Asset asset, AudioFile audioFile) {
        this.asset = asset;
        this.mediaType = AssetKind.AUDIO;
        this.audioFile = audioFile;
        this.video = null;
    }

    public FileRequest(Asset asset, VideoItem video) {
        this.asset = asset;
        this.mediaType = AssetKind.VIDEO;
        this.audioFile = null;
        this.video = video;
    }

    /** Numbers the requests: a newer request has a greater id. */
    public int getId() {
        return id;
    }

    /** The media source the file comes from. */
    public Asset getAsset() {
        return asset;
    }

    /** AUDIO or VIDEO. */
    public AssetKind getMediaType() {
        return mediaType;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    public VideoItem getVideo() {
        return video;
    }

    public Result getResult() {
        return result;
    }

    /** The request names a media file (a video or an audio file) to look for. */
    public boolean isFound() {
        // True whenever the constructor got a non-null item. It says nothing about whether the
        // file exists on the device.
        return video != null || audioFile != null;
    }

    /** The file's local path is known (found on the device or downloaded). */
    public boolean isCompleted() {
        // The path stays null until setPath is called, so a request that has only an error message
        // is not completed.
        return result.getPath() != null;
    }

    public void setRetryAction(Callback retryAction) {
        this.retryAction = retryAction;
    }
}
