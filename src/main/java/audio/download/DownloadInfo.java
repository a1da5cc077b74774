/*
 * Bundles the publication, asset and audio file of one download, all fixed at construction, with
 * one mutable saved flag.
 */
package audio.download;

import app.model2.Asset;
import app.model2.AudioFile;
import app.publication.Publication;

/**
 * What the file name generator needs to place a downloaded audio file: the publication, its
 * media source and the audio file. It also remembers whether the file's record has been saved.
 */
public class DownloadInfo {
    private final Publication publication;
    private final Asset asset;
    private final AudioFile audioFile;
    /**
     * Starts false and changes only through setSaved.
     */
    private boolean saved = false;

    public DownloadInfo(Publication publication, Asset asset, AudioFile audioFile) {
        this.publication = publication;
        this.asset = asset;
        this.audioFile = audioFile;
    }

    public Publication getPublication() {
        return publication;
    }

    public Asset getAsset() {
        return asset;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    public boolean isSaved() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }
}
