/*
 * Describes one audio download to the DownloadItem base by forwarding the file name, media id, URL
 * and size of the AudioFile it wraps. The bible, publication, chapter number and audio file are
 * fixed at construction. The chapter's Reference is built then from the bible id, the
 * publication's book id and the number, so it never changes.
 */
package tasks;

import app.model2.AudioFile;
import app.publication.Bible;
import app.publication.Publication;
import app.publication.Reference;
import app.util.StringUtils;

import common.DownloadItem;

/**
 * The download of the audio file of a chapter (or of a page of a picture story).
 */
public class ChapterDownload extends DownloadItem {
    private final Bible bible;
    private final Publication publication;
    private final int chapterNumber;
    private final AudioFile audioFile;
    private final Reference reference;

    public ChapterDownload(Bible bible, Publication publication, int chapterNumber, AudioFile audioFile) {
        this.bible = bible;
        this.publication = publication;
        this.chapterNumber = chapterNumber;
        this.audioFile = audioFile;
        this.reference = new Reference(bible.getId(), publication.getBookId(), chapterNumber);
    }

    public Bible getBible() {
        return bible;
    }

    public Publication getPublication() {
        return publication;
    }

    public int getChapterNumber() {
        return chapterNumber;
    }

    public AudioFile getAudioFile() {
        return audioFile;
    }

    /** The chapter the file is for. */
    public Reference getReference() {
        return reference;
    }

    /** A book of chapters; the pages of a picture story are counted by number alone. */
    public boolean isChapterBased() {
        return !Publication.isPictureStory(publication);
    }

    @Override
    public String getFileName() {
        return audioFile.getFileName();
    }

    @Override
    public String getMediaId() {
        return audioFile.getSource();
    }

    /** The URL the server gave for the file, else its path on the download server. */
    @Override
    public String getUrl() {
        String url = audioFile.getSourceUrl();
        // A source URL that StringUtils.isNotEmpty rejects falls back to the base class's URL.
        return StringUtils.isNotEmpty(url) ? url : super.getUrl();
    }

    @Override
    public int getSize() {
        // The AudioFile's size is narrowed to int for the DownloadItem contract.
        return (int) audioFile.getSize();
    }
}
