/*
 * Keeps the book and page last shown for audio, and loads a page's timing labels on demand through
 * TimingFile.
 */
package app.audio;

import android.content.res.AssetManager;

import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;

/**
 * Follows the pages the reader's pages show, for their audio: the book and page last shown, and
 * the timings of a page's audio (read from its timing file when first needed).
 */
public class AudioTracker {
    private final AssetManager assets;
    private Publication book;
    private Chapter page;

    public AudioTracker(AssetManager assets) {
        this.assets = assets;
    }

    /** The book and page a reader page has just been built for. */
    public void setCurrentChapter(Publication book, Chapter page) {
        this.book = book;
        this.page = page;
    }

    /** Reads the timings of the page's audio section, once. */
    public void prepareTimings(Publication book, Chapter page) {
        // A null page, or a page with no parse context, is skipped. TimingFile.load returns at
        // once for a section that is already timed, so repeated calls read the file only once.
        ParseContext section = page != null ? page.getParseContext() : null;
        if (section != null) {
            TimingFile.load(assets, section);
        }
    }
}
