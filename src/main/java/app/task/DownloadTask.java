/*
 * Starts a chapter download for the audio file held by the parse context. The second constructor
 * takes the chapter from the context and then sets the file name on the audio file.
 */
package app.task;

import app.publication.Bible;
import app.publication.ParseContext;
import app.publication.Publication;

import tasks.ChapterDownload;

/**
 * A chapter download the screens start: the audio file of a chapter's audio section.
 */
public class DownloadTask extends ChapterDownload {
    public DownloadTask(Bible bible, Publication book, int chapter, ParseContext context) {
        super(bible, book, chapter, context.getAudioFile());
    }

    public DownloadTask(Bible bible, Publication book, String fileName, ParseContext context) {
        this(bible, book, context.getChapter(), context);
        // This can only run after the this(...) delegation, because a constructor call must come
        // first.
        getAudioFile().setFileName(fileName);
    }

    public int getChapter() {
        return getChapterNumber();
    }
}
