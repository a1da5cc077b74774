/*
 * Acts as the hub that creates the content screens' helpers, all of them built on the
 * ScriptureReader returned by getSession. The annotation manager, annotation history, export
 * builder, online-Bible cache and audio download manager are created on first request and reused
 * afterwards. The other getters build a new object on every call. The about page is put together
 * here as a single HTML string. onAnnotationsChanged drops the cached export builder, so the next
 * getExportBuilder call builds a new one.
 */
package app.main;

import app.annotation.AnnotationHistory;
import app.annotation.AnnotationManager;
import app.assistant.AssistantPage;
import app.html.OutputFormat;
import app.loader.VerseLoader;
import app.booklist.ExportBuilder;
import app.builder.AppContext;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.LibraryLoader;
import app.publication.Publication;
import app.publication.ReferenceList;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;
import app.verse.ContentsPageRenderer;
import quiz.QuizPageRenderer;
import web.WebBridge;

/**
 * The app's builders of pages and its helpers for the content screens: the reader's pages
 * (chapters, quizzes, assistant pages), the annotation lists, and the reading of books on demand.
 * The application makes one (ReaderApp.getContentManager).
 */
public class ContentManager {
    /**
     * Supplies the assets, the library-loaded flag, the ScriptureReader and the data source that
     * every helper below is built from.
     */
    private final ReaderApp app;
    /**
     * Filled on demand by getExportBuilder and reset to null by onAnnotationsChanged.
     */
    private ExportBuilder exportBuilder;
    private AnnotationManager annotationManager;
    private AnnotationHistory annotationHistory;
    private audio.download.AudioDownloadManager audioDownloadManager;
    private app.landatro.LandaTroCache landaTroCache;

    public ContentManager(ReaderApp app) {
        this.app = app;
    }

    /** Reads the library if the start has not read it yet (a screen opened before it finished). */
    public void initialize() {
        // The flag is set only after load returns, so if load throws, the next call tries again.
        if (!app.isLibraryLoaded()) {
            new LibraryLoader(app.getAssets()).load(getSession());
            app.setLibraryLoaded(true);
        }
    }

    /** The library the app shows. */
    public ScriptureReader getSession() {
        return app.getScriptureReader();
    }

    /** The interface language. */
    public String getLocale() {
        // The reader's chosen language, else the app definition's interface language
        return getSession().getSettings().getLanguage().getCode();
    }

    /** The builder of the app's own pages (the about page). */
    public ContentManager getPageBuilder() {
        // Returns this same instance, so callers asking for a page builder share its cached
        // helpers.
        return this;
    }

    /**
     * The about page: the app's name and version, then each collection's name and footer
     * (its copyright text) in the language. The page has no reference links, so references stays
     * as it is.
     */
    public String buildAboutPage(String locale, ReferenceList references) {
        ScriptureReader reader = getSession();
        StringBuilder html = new StringBuilder();
        html.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"/>");
        html.append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"/></head><body class=\"about\">");
        // Names are escaped so that characters such as < or & in them show as text rather than
        // markup.
        html.append("<h1>").append(HtmlEscape.escape(reader.getAppName())).append("</h1>");
        html.append("<div class=\"about-version\">").append(HtmlEscape.escape(reader.getVersionName())).append("</div>");
        // The app definition's about text (interface text "About_Text"), as written there
        String about = reader.getSettings().getPreferences().getTextIn("About_Text", locale);
        if (about != null) {
            html.append("<div class=\"about-text\">").append(about).append("</div>");
        }
        // Writes one heading per collection, in the order getBibles returns them. A collection
        // with no footer in this locale gets only its heading; for example, two Bibles with one
        // footer between them yield two h2 elements and one footer div.
        for (Bible bible : reader.getBibles()) {
            html.append("<h2>").append(HtmlEscape.escape(bible.getName())).append("</h2>");
            String footer = bible.getFooter().getText(locale);
            if (footer != null) {
                html.append("<div class=\"about-footer\">").append(HtmlEscape.escape(footer)).append("</div>");
            }
        }
        html.append("</body></html>");
        return html.toString();
    }

    public AnnotationManager getAnnotationManager() {
        // Created on first use and then reused, so every caller works with the same manager and
        // its state.
        if (annotationManager == null) {
            annotationManager = new AnnotationManager(getSession());
        }
        return annotationManager;
    }

    /** The annotations of pages before each change, so a change can be taken back. */
    public AnnotationHistory getAnnotationHistory() {
        // One history object is shared by all callers, and nothing here ever clears it.
        if (annotationHistory == null) {
            annotationHistory = new AnnotationHistory();
        }
        return annotationHistory;
    }

    public WebBridge createWebBridge() {
        return new WebBridge();
    }

    /** The builder of the chapter pages and of the text of a selection. */
    public ExportBuilder getExportBuilder() {
        // Built once, and its anchors are set to the illustration folder's asset names before it
        // is first returned.
        if (exportBuilder == null) {
            exportBuilder = new ExportBuilder(getSession());
            try {
                exportBuilder.setAnchors(java.util.Arrays.asList(app.getAssets().list(AppContext.getIllustrationsFolder())));
            } catch (java.io.IOException e) {
                // The folder can't be listed: the pictures the books name are left out
            }
        }
        return exportBuilder;
    }

    /** The builder of the assistant's pages (task list, chat, task answers). */
    public AssistantPage getAssistantBuilder() {
        ScriptureReader reader = getSession();
        // A new AssistantPage is made on each call; getAssistantPageBuilder also sets its
        // language.
        return new AssistantPage(reader, reader.getContentStore());
    }

    public AssistantPage getAssistantPageBuilder() {
        AssistantPage page = getAssistantBuilder();
        // The language comes from getLocale, which is the code of the reader's settings language.
        page.setLanguage(getLocale());
        return page;
    }

    /** The builder of the pages of a quiz book. */
    public QuizPageRenderer getQuizRenderer(Bible bible, Publication book) {
        // Not cached: each call gets a new renderer bound to the given collection and book.
        return new QuizPageRenderer(getSession(), bible, book);
    }

    /** The book's title as the page title shows it. */
    public String getTitle(Bible bible, Publication book) {
        // A null book gives an empty title instead of an exception.
        return book != null ? book.getTitle() : "";
    }

    /** Reads the text of a book not read yet. */
    public void loadBook(Bible bible, Publication book) {
        // Uses a new LibraryLoader over the app's assets on each call; unlike initialize, it
        // leaves the library-loaded flag untouched.
        new LibraryLoader(app.getAssets()).loadBook(bible, book);
    }

    /**
     * Makes a chapter ready to be shown: its stored annotations are read into it the first time.
     */
    public void prepareChapter(Bible bible, Publication book, Chapter chapter) {
        // The check means annotations are read from storage only once for each Chapter object, so
        // repeated calls do no further reading.
        if (!chapter.hasAnnotationsLoaded()) {
            chapter.setAnnotations(new AnnotationStorage(app, getSession()).loadAnnotations(bible, book, chapter));
        }
    }

    /** The online Bibles: collections added from the platform, and their chapters fetched and cached. */
    public app.landatro.LandaTroCache getLandaTroCache() {
        if (landaTroCache == null) {
            // Created once with its own MediaController. isPlatformChapter, getChapterKey,
            // requestChapter and removeBook all go through this instance, so they share its state.
            landaTroCache = new app.landatro.LandaTroCache(getSession(), new app.ui.MediaController(app));
        }
        return landaTroCache;
    }

    /** A chapter of an online Bible, fetched from the platform when it is not read yet. */
    public boolean isPlatformChapter(Bible bible, Publication book, Chapter chapter) {
        return getLandaTroCache().isChapterAvailable(bible, book, chapter);
    }

    public String getChapterKey(Bible bible, Publication book, Chapter chapter) {
        return getLandaTroCache().chapterKey(bible, book, chapter);
    }

    /** Fetches the chapter (one request for callers of the same chapter); false when it is not one of the platform's. */
    public boolean requestChapter(Bible bible, Publication book, Chapter chapter, landatro.ResultCallback callback) {
        // The cache's boolean result is passed through unchanged.
        return getLandaTroCache().fetchChapter(bible, book, chapter, callback);
    }

    /** A builder of the layout screens' pages. */
    public app.booklist.TextBuilder newTextBuilder() {
        return new app.booklist.TextBuilder(getSession());
    }

    /** Removes a collection the user added from the library. */
    public boolean removeBook(Bible bible) {
        // Removal is handled by the online-Bible cache, and its result is returned as is.
        return getLandaTroCache().removeBible(bible);
    }

    /** Downloads the audio (and the verse videos) of the chapters, and keeps their table. */
    public audio.download.AudioDownloadManager getAudioDownloadManager() {
        if (audioDownloadManager == null) {
            // Created once, with a MediaController separate from the online cache's and a
            // FileNameGenerator for the app.
            audioDownloadManager = new audio.download.AudioDownloadManager(app, getSession(),
                    new app.ui.MediaController(app), new audio.download.FileNameGenerator(app));
        }
        return audioDownloadManager;
    }

    /** Loads the verses that the contents screens quote. */
    public VerseLoader getVerseLoader() {
        // A new VerseLoader is made on each call and reads through the app's data source.
        return new VerseLoader(getSession(), app.getDataSource());
    }

    /** The builder of a contents screen's page. */
    public ContentsPageRenderer getContentsRenderer() {
        // Built fresh on each call and always set to the APP output format.
        return new ContentsPageRenderer(getSession(), OutputFormat.APP);
    }

    /** The annotations of a page changed: its HTML is built again the next time it is shown. */
    public void onAnnotationsChanged() {
        // Only the export builder is dropped; the annotation manager and the history stay cached.
        exportBuilder = null;
    }
}
