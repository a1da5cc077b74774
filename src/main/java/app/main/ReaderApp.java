/*
 * The application object that the screens reach by casting their application context. It owns the
 * single AudioController and the loaded flag of the library. It creates the reading history,
 * download tracker and manager, audio tracker and content manager on first use and keeps them for
 * the life of the process. clearCachedUrl walks the whole library, books to publications to
 * sections, to drop a stream URL from every audio file that uses it.
 */
package app.main;

import app.audio.AudioController;
import app.audio.MediaActions;
import app.history.ReadingHistory;
import app.model2.AudioFile;
import app.publication.Bible;
import app.publication.ParseContext;
import app.publication.Publication;
import audio.download.DownloadTracker;

/**
 * The reader application: the screens reach it through their activity's application context.
 * It knows whether the library has been read from the assets (BaseActivity.LoadLibraryTask).
 */
public abstract class ReaderApp extends AiAppBase {
    /**
     * Set by the library-loading code; stays false until that code calls setLoaded.
     */
    private boolean libraryLoaded = false;
    private final AudioController audioController = new AudioController();
    private ReadingHistory history;

    public AudioController getAudioController() {
        return audioController;
    }

    public MediaActions getMediaActions() {
        // A new MediaActions is made on every call, but all of them drive the one shared
        // controller.
        return new MediaActions(audioController);
    }

    public ReadingHistory getHistory() {
        if (history == null) {
            // Built on first use from the app's preferences, then reused.
            history = new ReadingHistory(getPreferences());
        }
        return history;
    }

    /** The toolbar shows the book and the chapter as two text labels (not one selector view). */
    public boolean useTextSelectors() {
        return true;
    }

    public boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    public void setLibraryLoaded(boolean libraryLoaded) {
        this.libraryLoaded = libraryLoaded;
    }

    private ContentManager contentManager;

    private DownloadTracker downloadTracker;

    /** Records the audio files the audio server names in the downloads table. */
    public DownloadTracker getDownloadTracker() {
        if (downloadTracker == null) {
            // The tracker writes through the shared DataSource, so it uses the same database as
            // the rest of the app.
            downloadTracker = new DownloadTracker(getDataSource());
        }
        return downloadTracker;
    }

    /**
     * Forgets a URL the library's audio files keep to stream from (a download's URL expires once
     * its file is downloaded or dropped).
     */
    public void clearCachedUrl(String url) {
        // Both a null URL and a library that does not exist yet make the call do nothing.
        if (url == null || getScriptureReader() == null) {
            return;
        }
        for (Object book : getScriptureReader().getBooks()) {
            // The casts assume the library's lists hold Bible, Publication and ParseContext
            // objects in that nesting.
            for (Object publication : ((Bible) book).getPublications()) {
                for (Object section : ((Publication) publication).getSections()) {
                    AudioFile audioFile = ((ParseContext) section).getAudioFile();
                    // Every section whose audio streams from this URL is cleared, not only the
                    // first one found.
                    if (audioFile != null && url.equals(audioFile.getStreamUrl())) {
                        audioFile.setStreamUrl(null);
                    }
                }
            }
        }
    }

    private audio.download.DownloadManager downloadManager;

    /** The model and page of the downloads screen (BaseDocumentFragment.getPageStore). */
    public audio.download.DownloadManager getDownloadManager() {
        if (downloadManager == null) {
            // The manager keeps the library it was first built with; later calls return the same
            // instance.
            downloadManager = new audio.download.DownloadManager(getScriptureReader());
        }
        return downloadManager;
    }

    private app.audio.AudioTracker audioTracker;

    /** The book and page the reader's pages last showed, for their audio. */
    public app.audio.AudioTracker getAudioTracker() {
        if (audioTracker == null) {
            // Built on the app's assets on first call, then reused.
            audioTracker = new app.audio.AudioTracker(getAssets());
        }
        return audioTracker;
    }

    /** The app's data and the services on it (the text renderer of the verse pictures). */
    public DataSource getServices() {
        return getDataSource();
    }

    /** The builders of the content screens' pages (ContentFragment.getDocumentTools). */
    public ContentManager getContentManager() {
        if (contentManager == null) {
            contentManager = new ContentManager(this);
        }
        return contentManager;
    }
}
