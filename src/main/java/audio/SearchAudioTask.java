/*
 * An AsyncTask whose three setters must all be called before execute, since doInBackground uses
 * the reader, book and downloader without null checks. For each section of the book that has an
 * audio file, it builds a Reference from the Bible id, book id and chapter. The download manager
 * then checks that file.
 */
package audio;

import android.os.AsyncTask;

import app.model2.AudioFile;
import app.publication.Bible;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import audio.download.AudioDownloadManager;

/**
 * Looks, off the main thread, for the audio files of a book's chapters that were downloaded
 * before: each one found on the device (or in the downloads table) is marked downloaded, so the
 * reader plays it from the device.
 */
public class SearchAudioTask extends AsyncTask<Void, Void, Void> {
    private AudioDownloadManager downloader;
    private ScriptureReader reader;
    private Publication book;

    public void setDownloader(AudioDownloadManager downloader) {
        this.downloader = downloader;
    }

    public void setReader(ScriptureReader reader) {
        this.reader = reader;
    }

    public void setBook(Publication book) {
        this.book = book;
    }

    @Override
    protected Void doInBackground(Void... params) {
        Bible bible = reader.findBookOfChapter(book);
        for (Object section : book.getSections()) {
            AudioFile audioFile = ((ParseContext) section).getAudioFile();
            // When no Bible is found for the book, every section is skipped and nothing is
            // checked.
            if (audioFile != null && bible != null) {
                Reference reference = new Reference(bible.getId(), book.getBookId(), ((ParseContext) section).getChapter());
                downloader.verifyDownloadedFile(audioFile, reference);
            }
        }
        return null;
    }
}
