package audio.download;

import app.audiobook.ui.DialogListener;
import app.audiobook.ui.DialogListenerDefaults;
import app.audiobook.ui.ProgressDialog;
import app.audiobook.ui.ProgressDialogSpec;

import app.main.DataSource;
import app.main.ReaderApp;

import app.ui.FontManager;
import app.ui.MediaController;
import app.db.DbUtils;
import app.ui.TextRenderer;

import app.publication.Bible;
import app.publication.Chapter;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.VerseList;
import app.publication.VerseWriter;

import transfer.DownloadProgressListener;
import transfer.DownloadResultListener;
import transfer.ImageDownloader;
import transfer.ServerApi;

import app.util.BitmapUtil;
import app.util.FileUtil;
import app.graphics.TypefaceHolder;

import app.presenter.EditorPresenter;

import app.model2.AudioFile;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.DialogAction;
import app.model2.PassageRange;
import app.model2.ProgressStyle;
import app.model2.ShadowEffect;
import app.model2.SizeUnit;
import app.model2.VerticalAlignment;

import android.app.DownloadManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.util.DateUtils;
import common.DownloadBatch;
import common.DownloadItem;
import common.DownloadQueue;
import common.DownloadStatus;
import app.util.FileUtils;
import app.util.LocalizedStrings;
import app.util.StringUtils;

import video.VideoDownload;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import tasks.ChapterDownload;
import tasks.DownloadManagerBase;
import theme.ThemeTarget;

import encoding.EncodeJob;
import encoding.EncodeOptions;
import encoding.EncodeSpeed;
import app.storage.StorageLocation;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import server.ServerUrlRequest;

import callbacks.DownloadCallbacks;

import dates.DateFormats;

import chapters.ChapterLoader;

/**
 * Manages audio and video downloads and keeps a database of the downloaded audio files.
 *
 * <p>Items whose media type is FCBH first get their download URL from the server,
 * other items are downloaded directly from their URL.
 *
 * @see ChapterDownload
 * @see VideoDownload
 * @see DownloadManagerBase
 */
public class AudioDownloadManager extends DownloadManagerBase
{
    private static final String AUDIO_TABLE = "audio_downloads";
    private static final String TAG = "AB-Media";
    private static final String COL_SIZE = "filesize";
    private final Context context;
    private final DownloadQueue queue;
    private final FileNameGenerator fileNameGenerator;
    private DownloadManager downloadManager;
    private DownloadListener listener;
    private SQLiteDatabase database;
    private int pendingCount = 0;
    private HandlerThread fileThread;
    private Handler fileHandler;
    private long minFileSize = 512;
    private boolean initialized = false;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Creates a new AudioDownloadManager.
     *
     * @param context the application context
     * @param reader the Scripture reader
     * @param settings the media controller settings
     * @param fileNameGenerator generates local filenames for downloads
     */
    public AudioDownloadManager(Context context, ScriptureReader reader,
                                MediaController settings,
                                FileNameGenerator fileNameGenerator) {
        super(reader, settings);
        this.context = context;
        this.fileNameGenerator = fileNameGenerator;
        this.queue = new DownloadQueue();
        startFileThread();
    }

    private void startFileThread() {
        fileThread = new HandlerThread("FileSaverThread");
        fileThread.start();
        fileHandler = new Handler(fileThread.getLooper());
    }

    private long getMinFileSize() {
        return minFileSize;
    }

    private EditorPresenter getNotificationBuilder() {
        return (EditorPresenter) getAppComponent().getPresenter();
    }

    public String getProgressText(DownloadItem item) {
        if (item instanceof ChapterDownload) {
            ChapterDownload download = (ChapterDownload) item;
            String raw = getLocalizedString("Audio_Downloading");
            return formatDownloadTitle(raw, download);
        }
        else {
            String text = getLocalizedString("Video_Downloading");
            return text;
        }
    }

    private FileNameGenerator getFileNameGenerator() {
        return this.fileNameGenerator;
    }

    private SQLiteDatabase getDatabase() {
        // The database opens lazily on first use, and setupDatabase adds the ref and filesize
        // columns to tables created without them.
        if (this.database == null) {
            DataSource helper = getDatabaseHelper();
            this.database = helper.getWritableDatabase();
            setupDatabase(this.database);
        }
        return this.database;
    }

    /**
     * Creates a {@link ProgressDialogSpec} for an active download.
     *
     * <p>The spec provides title, text, progress, and action buttons. The
     * cancel action cancels the download.
     *
     * @param item the download item to track in the progress display
     * @return a configured progress dialog spec
     */
    public ProgressDialogSpec createNotification(DownloadItem item) {
        // Get the notification title
        String title = getNotificationTitle(item);

        // Get the progress text
        String text = getProgressText(item);

        // Create the progress dialog spec
        ProgressDialogSpec spec = new ProgressDialogSpec(title, text);
        spec.setStyle(ProgressStyle.DETERMINATE);
        spec.setActions(EnumSet.of(DialogAction.CANCEL));
        spec.setListener(new DialogListener() {
            @Override
            public void onProgressChanged(ProgressDialog dialog, int progress, boolean fromUser) {
                DialogListenerDefaults.onProgressChanged(this, dialog, progress, fromUser);
            }

            @Override
            public void onAction(ProgressDialog dialog, DialogAction action) {
                if (action == DialogAction.CANCEL) {
                    cancelDownload(item);
                }
            }
        });

        return spec;
    }

    /**
     * Returns the title of the download notification.
     *
     * @param item the item
     * @return the notification title
     */
    public String getNotificationTitle(DownloadItem item) {
        String fullTitle;
        if (item instanceof VideoDownload) {
            String rawText = getLocalizedString("Video_Download_Title");
            fullTitle = rawText;
        }
        else {
            String rawText = getLocalizedString("Audio_Download_Title");
            fullTitle = rawText;
        }
        return fullTitle;
    }

    /**
     * Returns the path of the temporary folder where downloaded media is placed
     * for processing.
     *
     * @param fileName the name of the file
     * @return the path to the temporary media folder
     */
    public String getTempMediaPath(String fileName) {
        File folder = getContext().getExternalFilesDir(null);
        if (folder == null) {
            folder = getContext().getFilesDir();
        }
        String path = FileUtil.joinPath(folder.getAbsolutePath(), "temp", "media");
        String filePath = FileUtil.join(path, fileName);
        return filePath;
    }

    /**
     * Cancels a download.
     *
     * <p>The item is removed from the download queue and marked as canceled</p>
     *
     * @param item the item to cancel
     */
    public void cancelDownload(DownloadItem item) {
        Log.i(TAG, "Cancel download: " + describeMedia(item));
        // Is the item being downloaded?
        if (item.isFromDownloadManager()) {
            // Cancel it via the DownloadManager
            DownloadManager manager = getDownloadManager();
            long downloadId = item.getDownloadId();
            manager.remove(downloadId);
        }

        // Update the item status and remove it from the queue
        boolean wasHead = item == peekQueueHead();
        item.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);
        removeFromQueue(item);

        // Notify the UI
        notifyDownloadCancelled(item);

        // Start the next queued download if the active one was cancelled
        if (wasHead) {
            processNextDownload();
        }
    }

    /**
     * Cancels all pending downloads.
     *
     * <p>Downloads that are still in the download queue are removed from the queue and put into the canceled state</p>
     */
    public void cancelAllDownloads() {
        if (!this.queue.isEmpty()) {
            Log.i(TAG, "Cancel all downloads");

            // Cancel the first download if it is being downloaded by the DownloadManager
            DownloadItem item = peekQueueHead();
            // Only the head item can be active in the DownloadManager, so only it is removed there
            // before the whole queue is cleared.
            if (item != null) {
                // Mark the download as canceled
                item.setStatus(DownloadStatus.DOWNLOAD_CANCELLED);

                // Is the download being downloaded?
                if (item.isFromDownloadManager()) {
                    // Cancel the item via the DownloadManager
                    DownloadManager manager = getDownloadManager();
                    long downloadId = item.getDownloadId();
                    manager.remove(downloadId);
                }
            }

            // Clear the queue
            clearQueue();

            // Notify the UI
            notifyDownloadCancelled(item);
        }
    }

    public void onDestroy() {
    }

    /**
     * Returns the internal queue.
     *
     * @return the queue
     */
    public DownloadQueue getQueue() {
        return this.queue;
    }

    /**
     * Returns whether the download queue has pending downloads.
     *
     * <p>The queue holds pending downloads.  The first item in the queue is the current download.</p>
     *
     * @return true if the download queue has at least one download; otherwise, false
     */
    public boolean hasPendingDownloads() {
        boolean hasPending = !this.queue.isEmpty();
        return hasPending;
    }

    /**
     * Called after items are added to the queue; does nothing.
     */
    private void onQueueChanged()
    {
    }

    /**
     * Called when the queue becomes empty; does nothing.
     */
    private void onQueueIdle()
    {
    }

    /**
     * Removes a record from the audio downloads database for the specified chapter.
     *
     * @param request the audio chapter download request
     */
    public void deleteFromDatabase(Reference request) {
        // Remove the record of the audio file from the downloads table
        try {
            SQLiteDatabase db = getDatabase();
            if (db != null && DbUtils.tableExists(db, AUDIO_TABLE)) {
                // Find the record of the file by chapter
                String where = buildWhereClause(db, request);

                // Remove the record of the audio file
                String sql = String.format("DELETE FROM %s WHERE %s", AUDIO_TABLE, where);
                db.execSQL(sql);

                Log.i(TAG, "Deleted from audio downloads database: " + request.getReferenceString());
            }
        }
        catch (Exception exception) {
            // Log the error
            String message = exception.getMessage() != null ? exception.getMessage() : "";
            Log.e(TAG, "Failed to delete from audio downloads database: " + message);
        }
    }

    /**
     * Deletes an audio file from the device and removes its record from the audio downloads database.
     *
     * @param audioFile the audio file
     * @param reference the audio chapter download request
     * @return true if the file was deleted from the device
     */
    public boolean deleteAudioFile(AudioFile audioFile, Reference reference) {
        boolean result = false;

        // Verify that the audio file exists on the device
        if (verifyDownloadedFile(audioFile, reference)) {
            // Delete the file from the MediaStore or the file system
            boolean fileDeleted = false;
            String location = audioFile.getPath();
            if (location.startsWith("content://")) {
                // Delete the file from the MediaStore
                Uri uri = Uri.parse(location);
                ContentResolver resolver = getContext().getContentResolver();

                try {
                    // Delete the file from the MediaStore
                    int rowsDeleted = resolver.delete(uri, null, null);
                    if (rowsDeleted > 0) {
                        Log.i(TAG, "Deleted file from MediaStore: " + location);
                    }
                    else {
                        Log.d(TAG, "No rows were deleted from MediaStore");
                    }
                    fileDeleted = true;
                }
                catch (SecurityException e) {
                    Log.e(TAG, "Failed to delete file from MediaStore: " + e.getMessage());
                    fileDeleted = false;
                }
            }
            else {
                // Delete the file from the file system
                fileDeleted = FileUtils.delete(location);
                if (fileDeleted) {
                    Log.i(TAG, "Deleted file from device: " + location);
                }
                else {
                    Log.e(TAG, "Failed to delete file from device: " + location);
                }
            }

            // The database record and the file's state change only when the delete succeeded, so a
            // failed delete leaves the record and the file linked.
            if (fileDeleted) {
                // Remove the file from the database
                deleteFromDatabase(reference);

                // Update the audioFile instance to reflect that is not downloaded
                audioFile.setDownloaded(false);
                audioFile.setPath("");

                result = true;
            }
        }

        return result;
    }

    /**
     * Deletes the downloaded audio file of a chapter.
     *
     * @param fileName  the name of the chapter's audio file
     * @param reference the chapter
     * @return true if the file was deleted; otherwise, false
     */
    public boolean deleteFile(String fileName, Reference reference) {
        Publication publication = getReader().getBook(reference.getCollectionId()).findPublication(reference.getBookId());
        return deleteAudioFile(findMatchingFile(publication, reference), reference);
    }

    /**
     * Verifies that the specified audio file has been downloaded and exists on the device.
     *
     * @param audioFile the audio file
     * @param reference the audio chapter download request
     * @return the true if the downloaded audio file exists on the device; otherwise, false
     */
    public boolean verifyDownloadedFile(AudioFile audioFile, Reference reference) {
        boolean exists = false;

        // A stale downloaded flag is rechecked against the disk. If the file is gone, the flag is
        // cleared and its record removed before the database is searched for another location.
        if (audioFile.isDownloaded()) {
            // See whether the audio file exists on the device
            exists = fileExists(audioFile.getFileName(), audioFile.getPath());
            audioFile.setDownloaded(exists);
            if (!exists) {
                Log.i(TAG, "Audio file no longer available. It may have been deleted.");

                // Delete from database
                deleteFromDatabase(reference);
            }
        }

        if (!exists) {
            // Try to find the downloaded file using the information in the downloaded files database
            DownloadedFile downloadedFile = findInDatabase(reference);
            if (downloadedFile != null) {
                // Update the audio file based on what was found in the downloaded files database
                exists = true;
                audioFile.setDownloaded(true);
                audioFile.setPath(downloadedFile.getLocation());
            }
        }

        return exists;
    }

    public void restoreFromDatabase() {
        // Runs once per instance. Later calls do nothing even if files change on disk.
        if (!this.initialized) {
            ScriptureReader reader = getReader();

            try {
                // Get the database
                SQLiteDatabase db = getDatabase();
                if (db != null) {
                    // Check whether the audio downloads table exists in the database
                    if (DbUtils.tableExists(db, AUDIO_TABLE)) {
                        // Get all of the records in the audio downloads table
                        String sql = String.format("SELECT * FROM %s", AUDIO_TABLE);
                        Cursor cursor = db.rawQuery(sql, null);

                        // Create a list to gather up the audio downloads to remove
                        List<Integer> deleteIds = new ArrayList<>();

                        // Loop through all of the records and use them to restore a collection of downloaded files
                        int count = cursor.getCount();
                        if (count > 0) {
                            cursor.moveToFirst();
                            do {
                                // Get the fields of the audio files record
                                int id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
                                String bibleCode = cursor.getString(cursor.getColumnIndexOrThrow("bc"));
                                String book = cursor.getString(cursor.getColumnIndexOrThrow("book"));
                                String chapterValue = cursor.getString(cursor.getColumnIndexOrThrow("chapter"));
                                String reference = getRefColumn(cursor);
                                String filename = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                                String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                                String download = cursor.getString(cursor.getColumnIndexOrThrow("date"));
                                long fileSize = cursor.getLong(cursor.getColumnIndexOrThrow("filesize"));

                                // Check whether the audio file still exists on the device
                                boolean fileExists = fileExists(filename, location);

                                // Find the audio file
                                AudioFile audioFile = null;
                                boolean sameFile = false;
                                boolean deleteRead = false;

                                // Get the bible that contains the book for the audio file
                                Bible bible = reader.findBibleByCode(bibleCode);
                                if (bible != null) {
                                    // Get the Publication object for the book or story for the audio file
                                    Publication publication = bible.findPublication(book);
                                    if (publication != null) {
                                        // Find the audio file in the book or story
                                        Reference request = createRequestFromRecord(bibleCode, book, StringUtils.toInt(chapterValue), reference);
                                        audioFile = findMatchingFile(publication, request);
                                        if (audioFile != null) {
                                            // Compare the filenames to make sure the file on disk matches the file that was recorded
                                            String storedFile = audioFile.getFileName();
                                            sameFile = filename != null && storedFile != null && filename.equals(storedFile);
                                            if (fileExists && sameFile) {
                                                // Mark the audio file as downloaded
                                                audioFile.setDownloaded(true);
                                                audioFile.setFileName(filename);
                                                audioFile.setPath(location);
                                                audioFile.setSize(fileSize);
                                                audioFile.setDate(download);
                                            }
                                            else {
                                                // Update the record
                                                audioFile.setDownloaded(false);
                                                audioFile.setPath(null);
                                                audioFile.clear();
                                                // A record is queued for deletion when its file is
                                                // missing or its stored name no longer matches the
                                                // audio file's name.
                                                deleteRead = !fileExists || !sameFile;
                                            }
                                        }
                                    }
                                }

                                // Decide if the file should be deleted from the record
                                if (!fileExists || deleteRead) {
                                    // Add the record to the list of records to delete
                                    deleteIds.add(id);
                                }
                            } while (cursor.moveToNext());
                        }

                        cursor.close();

                        // Delete the records that were collected
                        deleteRecordsById(db, deleteIds);
                    }
                    else {
                        Log.i(TAG, "Audio downloads database table not found");
                    }
                }
            }
            catch (Exception e3) {
                String message = e3.getMessage() != null ? e3.getMessage() : "";
                Log.e(TAG, "Failed to read audio downloads database: " + message);
            }

            // Check downloaded and stored audio files
            List<Bible> bibles = reader.getBooks();
            for (Bible book: bibles) {
                ArrayList<Publication> publications = book.getPublications();
                for (Publication publication: publications) {
                    // Check Bible and story audio files
                    List<ParseContext> stories = publication.getSections();
                    for (ParseContext story: stories) {
                        AudioFile audioFile = story.getAudioFile();
                        Asset asset = reader.findRecord(audioFile);
                        // Audio that ships as an app asset is marked downloaded without any
                        // database record.
                        if (asset != null && asset.getKind() == AssetKind.ASSETS) {
                            // Mark the file as downloaded
                            audioFile.setDownloaded(true);
                        }
                    }

                    if (publication.hasBlocks()) {
                        ArrayList<ThemeTarget> blocks = publication.getBlocks();
                        for (ThemeTarget block: blocks) {
                            AudioFile audioFile = block.getAudioFile();
                            Asset asset = reader.findRecord(audioFile);
                            if (asset != null && asset.getKind() == AssetKind.ASSETS) {
                                // Mark the file as downloaded
                                audioFile.setDownloaded(true);
                            }
                        }
                    }
                }
            }

            this.initialized = true;
        }
    }

    /**
     * Creates a video from the source and images generated for the verses of the reference.
     *
     * @param request     the download request
     * @param chapter     the chapter
     * @param source      the source of the video job
     * @param destination the path to the output file
     * @param listener    listens for the result
     */
    public void downloadImages(Reference request, Chapter chapter, String source, String destination, DownloadResultListener listener) {
        // Get the folder where the images are created
        String folder = getTempMediaPath("images");

        // Create a folder for the images if it does not exist
        FileUtils.mkdirs(folder);
        FileUtil.ensureDirectory(folder);

        // Create a job with the source and destination files
        EncodeJob job = new EncodeJob();
        job.setSourceUrl(source);
        job.setOutputPath(destination);

        // Get the verse numbers
        int iv = 0;
        int verseStart = request.getVerseStart();
        int verseEnd = request.getVerseStart();
        if (request.hasVerseRange()) {
            verseEnd = request.getVerseEnd();
        }

        // Load the chapter of the publication
        Bible bible = getReader().getCurrentBible();
        loadChapter(bible, bible.findPublication(request.getBookName()), chapter);
        VerseList verses = chapter.getContext().getVerses();

        // Build the list of images that correspond to the verses
        int verseIndex = verses.indexOf(verses.findVerseByNumber(Integer.toString(verseStart)));
        int lastVerseIndex = verses.indexOf(verses.lastVerseOf(Integer.toString(verseEnd)));

        for (int index = verseIndex; index <= lastVerseIndex; index++) {
            VerseWriter verseWriter = verses.get(index);
            iv = verseWriter.getIndex();
            String text = verseWriter.getText();
            addImagePage(job, folder, text, iv);
        }

        // Set the encoding options
        EncodeOptions options = job.getOptions();
        options.setAudioCodec("aac");
        options.setVideoCodec("mpeg4");

        // Create the output folder
        String path = FileUtils.getParentPath(destination);
        FileUtils.mkdirs(path);

        // Run the conversion on a background thread
        ExecutorService service = Executors.newSingleThreadExecutor();
        service.execute(() -> ImageDownloader.convertImages(job, listener));
    }

    /**
     * Creates a video from an audio file and an image.
     *
     * @param imageFile        the path to the image file
     * @param audioFile        the path to the audio file
     * @param videoFile        the destination video path
     * @param listener         listens for the result
     */
    public void downloadVideo(String imageFile, String audioFile, String videoFile, DownloadResultListener listener) {
        // Create a job with the source and destination files
        EncodeJob job = new EncodeJob();
        job.setSourceUrl(audioFile);
        job.setOutputPath(videoFile);
        job.getImages().add(imageFile);

        // Set the encoding options
        EncodeOptions options = job.getOptions();
        options.setSpeed(EncodeSpeed.VERY_FAST);
        options.setAudioCodec("aac");
        options.setVideoCodec("mpeg4");
        options.setPixelFormat("yuv420p");

        // Create the output folder
        String path = FileUtils.getParentPath(videoFile);
        FileUtils.mkdirs(path);

        // Run the conversion on a background thread
        ExecutorService service = Executors.newSingleThreadExecutor();
        Runnable runnable = () -> ImageDownloader.convertImages(job, listener);
        service.execute(runnable);
    }

    /**
     * Checks if the URL has an expiry
     *
     * @param url The URL to check
     * @return True if the URL contains an expiry
     */
    public boolean isExpired(String url) {
        // Despite the name, this only tests whether "Expires=" appears in the URL. It does not
        // compare any time.
        return url.contains("Expires=");
    }

    /**
     * Creates an audio file for a reference.
     *
     * @param request     the reference
     * @param context     the current parse context
     * @param mediaPath   the source audio file
     * @param destination the path to the output file
     * @param listener    listens for the result
     * @param trim        passed to the normalize option of the job
     */
    public void downloadAudio(Reference request, ParseContext context, String mediaPath, String destination, DownloadResultListener listener, boolean trim) {
        // Get the verses of the reference
        String reference = request.getVerseSpec();

        // Create the job
        EncodeJob jobHolder = createAudioJob(context, reference, trim);

        // Specify the source and destination paths
        jobHolder.setSourceUrl(mediaPath);
        jobHolder.setOutputPath(destination);
        jobHolder.prepareAudioJob();

        // Create the output folder
        String path = FileUtils.getParentPath(destination);
        FileUtils.mkdirs(path);

        // Run the conversion on a background thread
        ExecutorService service = Executors.newSingleThreadExecutor();
        Runnable runnable = () -> ImageDownloader.convertAudio(jobHolder, listener);
        service.execute(runnable);
    }

    /**
     * Starts a download.
     *
     * <p>The item is placed in the queue; the download starts if it is the only item.</p>
     *
     * @param item     the item to download
     * @param listener listens for the download event
     */
    public void enqueueDownload(DownloadItem item, DownloadListener listener) {
        // Add the item to the download queue
        this.queue.add(item);
        setListener(listener);
        onQueueChanged();

        this.pendingCount = queue.size();
        // A download starts only when the queue was empty before. Otherwise the item waits until
        // the current one finishes.
        if (queue.size() == 1) {
            // This is the first item in the download queue so start the download
            processNextDownload();
        }
    }

    /**
     * Starts multiple downloads.
     *
     * @param items    the items to download
     * @param listener listens for the download events
     */
    public void enqueueAll(DownloadBatch items, DownloadListener listener) {
        int count = this.queue.size();
        this.queue.addAll(items);
        setListener(listener);
        onQueueChanged();

        this.pendingCount = queue.size();
        // count is the queue size before the add, so processing starts only if the queue was idle.
        // Adding an empty collection to an empty queue just finds no head.
        if (count == 0) {
            // This is the first item in the download queue so start the download
            processNextDownload();
        }
    }

    /**
     * Starts the download of the next item in the queue.
     */
    private void processNextDownload() {
        // Get the next download from the queue
        DownloadItem item = peekQueueHead();
        if (item != null) {
            // Log the file being downloaded
            Log.i(TAG, "*** DOWNLOAD MEDIA FILE: " + describeMedia(item) + " ***");

            // Download the chapter
            Asset asset = getMediaType(item);
            updateNotificationProgress(item);
            AssetKind kind = asset.getKind();
            switch (kind) {
                case DOWNLOAD: {
                    // Get the path to the downloaded file
                    String fileName = item.getFileName();
                    String path = getPathFor(asset, fileName);
                    item.setPath(path);

                    // Start the download
                    startFileDownload(item);
                } break;
                case FCBH: {
                    // Can the stored URL be used?
                    boolean needsUrl = needsUrlRefresh(item);
                    // needsUrl is true when the stored URL has no expiry, and then the file is
                    // fetched directly. Otherwise the server is asked for a download URL first.
                    if (needsUrl) {
                        // Start the download
                        startFileDownload(item);
                    }
                    else {
                        // Get the download URL
                        ChapterDownload chapterDownload = (ChapterDownload) item;
                        resolveDownloadUrl(chapterDownload);
                    }
                } break;
                default:
                    break;
            }
        }
    }

    protected DownloadTracker getListener() {
        DownloadTracker tracker = null;
        ReaderApp app = getAppComponent();
        if (app != null) {
            tracker = app.getDownloadTracker();
        }

        return tracker;
    }

    public void setListener(DownloadListener listener) {
        this.listener = listener;
    }

    public DownloadManager getDownloadManager() {
        if (this.downloadManager == null) {
            Context context = this.context;
            if (context != null) {
                this.downloadManager = (DownloadManager) context.getSystemService("download");
            }
        }
        return this.downloadManager;
    }

    private void resolveDownloadUrl(ChapterDownload item) {
        requestServerUrl(item, new DownloadCallbacks() {
            @Override
            public void onFailure(ChapterDownload newDownload) {
                // Failed while trying to get the download URL
                newDownload.setStatus(DownloadStatus.DOWNLOAD_FAILED);
                // A URL lookup failure flushes the whole queue, not just this item, so later
                // queued downloads are dropped as well.
                clearQueue();
                newDownload.setErrorCode(2200);
                notifyFileDownloaded(newDownload);
            }

            @Override
            public void onSuccess(ChapterDownload newDownload) {
                // Get the path for the file and save it in the database
                DownloadInfo info = createCallbackInfo(newDownload);
                String path = resolveFilePath(newDownload, info);

                // Save the path to the downloaded file
                AudioFile audioFile = newDownload.getAudioFile();
                audioFile.setPath(path);
                boolean downloaded = StringUtils.isNotBlank(path);
                audioFile.setDownloaded(downloaded);

                // Is the file already downloaded?
                if (audioFile.isDownloaded()) {
                    // update status
                    newDownload.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);

                    // Remove the item from the queue and notify subscribers
                    removeFromQueue(newDownload);
                    notifyDownloadSaved(newDownload);
                    // Each completion path calls processNextDownload, which is how the queue
                    // advances one item at a time.
                    processNextDownload();
                }
                else {
                    // Start the download
                    startFileDownload(item);
                }
            }
        });
    }

    /**
     * Adds an image to the images of a job.
     *
     * @param job     the job
     * @param folder  the folder where the image file is going to be saved
     * @param text    the text drawn in the image
     * @param index   the index of the image
     */
    private void addImagePage(EncodeJob job, String folder, String text, int index) {
        // Create the bitmap for the image
        Bitmap bitmap = createThumbnail(text);
        int count = job.getImages().size();
        String fileName = "image" + (count + 1) + ".jpg";
        String path = FileUtil.join(folder, fileName);
        BitmapUtil.save(bitmap, path, 90);
        // Image names are numbered from the current image count, for example image1.jpg,
        // image2.jpg. The verse index is passed along with the path.
        job.getImages().add(path, index);
    }

    private void loadChapter(Bible bible, Publication publication, Chapter chapter) {
        new ChapterLoader(getReader(), bible, publication, chapter).load(publication, chapter);
    }

    /**
     * Creates a thumbnail for a video.
     *
     * @param text the text to display in the thumbnail
     * @return the bitmap containing the thumbnail image
     */
    private Bitmap createThumbnail(String text) {
        int width = 640;
        int height = 480;
        String fontName = getReader().getSettings().getFonts().getDefault().getName();
        FontManager fontManager = getFontManager();
        TypefaceHolder holder = fontManager.loadFontSet(getContext(), getReader(), fontName);

        // Create the style
        PassageRange style = new PassageRange();
        style.setTextColorRgb(Color.WHITE);
        style.setBackgroundPath("#23397A");
        style.setWidth(width);
        style.setHeight(height);
        style.setVerticalAlignment(VerticalAlignment.CENTER);
        style.setShadowEffect(ShadowEffect.NONE);
        style.setTextSize(SizeUnit.PERCENT, 13.0f);
        style.setBold(true);
        style.setLineSpacing(SizeUnit.PERCENT, 10);

        // Create the canvas to draw the text
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        TextRenderer textRenderer = getTextRenderer();
        textRenderer.drawText(canvas, style, holder, text, "");

        return bitmap;
    }

    /**
     * Update the progress of a downloaded file.
     *
     * @param item the download item
     */
    private void notifyProgressChanged(DownloadItem item) {
        int percent = item.getProgress();

        Log.d(TAG, "Download progress: " + item.getFileName() + " - " + percent + "%");
        updateNotificationProgress(item);
        notifyProgress(item);
    }

    /**
     * Notify the UI of download progress.
     *
     * @param item the download item
     */
    private void notifyProgress(DownloadItem item) {
        // The listener is read into a local first, so a later setListener does not change which
        // listener receives the posted callback.
        DownloadListener current = this.listener;
        if (current != null) {
            runOnMainThread(() -> current.onProgress(item));
        }
    }

    private void notifyFileDownloaded(ChapterDownload item) {
        DownloadListener current = this.listener;
        if (current != null) {
            runOnMainThread(() -> current.onFileDownloaded(item));
        }
    }

    private void notifyDownloadSaved(ChapterDownload item) {
        DownloadListener current = this.listener;
        if (current != null) {
            runOnMainThread(() -> current.onDownloadSaved(item));
        }
    }

    private void notifyDownloadSuccessful(DownloadItem item) {
        DownloadListener current = this.listener;
        if (current != null) {
            runOnMainThread(() -> current.onDownloadSuccessful(item));
        }
    }

    private void notifyDownloadFailed(DownloadItem item) {
        DownloadListener current = this.listener;
        if (current != null) {
            runOnMainThread(() -> current.onDownloadFailed(item));
        }
    }

    private void notifyDownloadCancelled(DownloadItem item) {
        DownloadListener current = this.listener;
        if (current != null) {
            runOnMainThread(() -> current.onDownloadCancelled(item));
        }
    }

    // Helper for UI-thread callbacks
    private void runOnMainThread(Runnable r) {
        // Runs at once when already on the main thread. Otherwise it is posted, so listeners are
        // always called on the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Updates the progress of the notification.
     *
     * @param item the download item associated with the progress
     */
    private void updateNotificationProgress(DownloadItem item) {
        // Update the notification progress
        if (this.pendingCount > 0) {
            // Get the notification builder
            EditorPresenter editor = getNotificationBuilder();

            // Are we downloading a single file or are we downloading multiple files?
            boolean singleFile = this.queue.size() == 1 && item.getProgress() == 100;

            // Title
            String title = getLocalizedString("Download_Downloading_Files");

            // Progress text
            String progressText = getProgressText(item);
            if (singleFile) {
                if (this.pendingCount == 1) {
                    if (item instanceof ChapterDownload) {
                        ChapterDownload chapterDownload = (ChapterDownload) item;
                        String rawText = getLocalizedString("Download_Book_Chapter_File_Downloaded");
                        String formattedText = formatDownloadTitle(rawText, chapterDownload);
                        progressText = formattedText;
                    }
                    else {
                        progressText = getLocalizedString("Download_File_Downloaded");
                    }
                }
                else {
                    progressText = getFormattedString("Download_N_Files_Downloaded", this.pendingCount);
                }
            }

            // Percentage
            int percentage = 0;
            if (singleFile) {
                percentage = 100;
            }
            else {
                // With several queued files the percentage is the share of files already finished
                // plus this file's progress split evenly across them. For example, with 4 pending,
                // 3 still queued and this item at 50%: (4 - 3) * 100 / 4 = 25, plus 50 / 4 = 12,
                // giving 37.
                percentage = (int) (((this.pendingCount - this.queue.size()) * 100) / this.pendingCount) + (int) (item.getProgress() / (double) this.pendingCount);
            }

            // Update the notification
            editor.updateProgress(title, progressText, percentage);
        }
    }

    /**
     * Saves the downloaded file.
     *
     * <p>Moves the downloaded file to a MediaStore if enabled and records audio files in the database.</p>
     *
     * @param item the downloaded item
     */
    private void saveDownloadedFile(DownloadItem item) {
        // Location of the downloaded file in the downloaded media directory
        String location = getFilePath(item);

        // Get the size of the file to save
        long fileSize = FileUtils.getFileSize(location);
        // Files smaller than minFileSize (512 bytes) are treated as failed downloads, since such a
        // body is likely an error response rather than media. The file is deleted and the queue is
        // flushed through handleDownloadFailure.
        if (fileSize < getMinFileSize()) {
            // The file was too small
            Log.e(TAG, "Downloaded file too small: " + item.getFileName());

            // Delete the file from the temporary download directory
            FileUtils.delete(location);
            Log.e(TAG, "Deleted file: " + item.getFileName());

            // Update the error message
            String error = getLocalizedString("Audio_Check_Connection");
            item.setErrorMessage(error);

            // Handle the failure
            handleDownloadFailure(item);
        }
        else {
            // Is saving download to a MediaStore enabled?
            boolean saveTo = MediaController.isMediaStoreEnabled();
            if (saveTo) {
                // Can the file be saved to MediaStore?
                StorageLocation destination = getStorage().getStorageLocation(location);
                if (destination == StorageLocation.MEDIA_STORE) {
                    // Move the file to the MediaStore
                    Log.i(TAG, "Moving downloaded file to MediaStore: " + item.getFileName());
                    MediaController settings = getParentSettings();
                    String directory = getMediaStoreFolder(item);
                    // After the move, location becomes the path resolved from the MediaStore URI.
                    // That path, not the temporary one, is what gets stored in the database.
                    Uri uri = settings.saveToMediaStore(location, directory);
                    // Save the path to the file
                    location = FileUtil.getPathFromUri(getContext(), uri);
                }
                else {
                    Log.i(TAG, "Downloaded file will not be moved to the MediaStore: " + item.getFileName());
                    Log.i(TAG, "Keep downloaded file in app-specific data folder: " + FileUtils.getParentPath(location));
                }
            }
            else {
                // Keep the file in the app-specific data folder
                Log.i(TAG, "Downloaded file in folder: " + FileUtils.getParentPath(location));
            }

            // Save the file information in the database
            if (item instanceof ChapterDownload) {
                ChapterDownload chapterDownload = (ChapterDownload) item;
                AudioFile audioFile = chapterDownload.getAudioFile();
                audioFile.setPath(location);
                audioFile.setSize(fileSize);
                audioFile.setDownloaded(true);
                Reference request = createChapterRequest(chapterDownload);
                saveToDatabase(request, audioFile);
            }

            // Notify the subscribers
            notifyDownloadSuccessful(item);
        }
    }

    /**
     * Handles a failed file download.
     *
     * @param item the downloaded item
     */
    void handleDownloadFailure(DownloadItem item) {
        // Update the status
        item.setStatus(DownloadStatus.DOWNLOAD_FAILED);

        // Log the error
        Log.i(TAG, "Download failed: " + item.getFileName());
        Log.i(TAG, "Download failure: " + item.getErrorMessage());

        // Flush the queue
        clearQueue();

        // Notify the subscribers
        notifyDownloadFailed(item);
    }

    /**
     * Handles a successful file download.
     *
     * @param item the downloaded item
     */
    void handleDownloadSuccess(DownloadItem item) {
        Log.i(TAG, "Download successful: " + item.getFileName());

        // Update the status
        item.setStatus(DownloadStatus.DOWNLOAD_SUCCESSFUL);
        item.setProgress(100);
        // Progress is set to 100 before the item is removed, so updateNotificationProgress still
        // sees the item in the queue and can detect the last-file case.
        updateNotificationProgress(item);

        // Remove the item from the download queue
        removeFromQueue(item);

        // Save the file to a MediaStore, if necessary, and notify the UI
        saveDownloadedFile(item);

        // Process the next item in the download queue
        processNextDownload();
    }

    /**
     * Creates a job for an audio file.
     *
     * @param context   the parse context
     * @param reference the verses of the reference
     * @param trim      passed to the normalize option of the job
     * @return the holder for the job
     */
    private EncodeJob createAudioJob(ParseContext context, String reference, boolean trim) {
        // Create the job
        EncodeJob jobHolder = new EncodeJob();

        // Find the start and end positions
        VerseList verses = context.getVerses();
        if (verses != null && !verses.isEmpty()) {
            // Set the duration of the last verse if it does not specify a duration
            VerseWriter lastVerse = verses.getLastVerse();
            // A last verse without a duration gets the duration of the whole context, so the end
            // position of a range running to the last verse can be computed.
            if (!lastVerse.hasDuration()) {
                long totalDuration = context.getDuration();
                if (totalDuration > 0) {
                    lastVerse.setDuration((int) totalDuration);
                }
            }

            // Split the reference on a hyphen to get the first and last verse
            List<String> vnums = StringUtils.split(reference, '-');
            VerseList start = null;
            VerseList end = null;
            if (vnums.size() == 1) {
                String vnum = vnums.get(0).trim();
                start = verses.findVerse(vnum);
                end = start;
            }
            else if (vnums.size() == 2) {
                String start1 = vnums.get(0).trim();
                String end1 = vnums.get(1).trim();
                start = verses.findVerse(start1);
                end = verses.findVerse(end1);
            }

            if (start != null && end != null && !start.isEmpty() && !end.isEmpty()) {
                // Set the title and the start and end positions
                String title = context.getBibleId() + ":" + reference;
                jobHolder.setTitle(title);
                jobHolder.setStartPath(start.getFirstVerse().getStart());
                jobHolder.setEndPath(end.getLastVerse().getEnd());
            }
        }

        // Set the normalize option
        EncodeOptions options = jobHolder.getOptions();
        options.setNormalize(trim);

        // Select the audio codec
        AudioFile audioFile = context.getAudioFile();
        String extension = StringUtils.getExtension(audioFile.getFileName());
        // When the source is not MP3, the output is encoded with the LAME MP3 encoder.
        if (extension.compareToIgnoreCase("mp3") != 0) {
            options.setAudioCodec("libmp3lame");
        }

        return jobHolder;
    }

    @Override
    public String getMediaFilePath(String fileName) {
        return FileUtil.getAppMediaPath(getContext(), fileName, "audio");
    }

    @Override
    public String buildFilePath(Publication publication, Asset asset, String fileName) {
        // Create a new audio file based on the publication and asset
        AudioFile audioFile = new AudioFile();
        audioFile.setSourceId(asset.getId());
        audioFile.setFileName(fileName);

        // Create the download information
        DownloadInfo info = new DownloadInfo(publication, asset, audioFile);

        // Build the path
        String path = this.fileNameGenerator.buildPath(info);
        return path;
    }

    /**
     * Requests the download URL of an item from the server.
     *
     * <p>The {@link DownloadCallbacks} is notified of the result.</p>
     *
     * @param item     the download item
     * @param callbacks the callback to handle the completion of the task
     */
    public void requestServerUrl(ChapterDownload item, DownloadCallbacks callbacks) {
        Asset asset = getMediaType(item);

        // Update the item status
        item.setStatus(DownloadStatus.FETCHING_DOWNLOAD_LOCATION);

        // Request the download URL
        String baseUrl = asset.getBaseUrl();
        String key = asset.getApiKey();
        ServerUrlRequest request = new ServerUrlRequest(key, baseUrl, true);
        final String bookName = asset.getName();
        final Publication publication = item.getPublication();
        final Reference reference = createChapterRequest(item);
        // Falls back to the publication's book id and the item's chapter number when the reference
        // carries no book or chapter.
        final String book = reference.hasBookName() ? reference.getBookName() : publication.getBookId();
        final int chapter = reference.getChapter() > 0 ? reference.getChapter() : item.getChapterNumber();

        Log.i(TAG, "Fetching download URL from server: " + describeMedia(item));
        Callback callback = new Callback<ResponseBody>() {
            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // The download task failed
                Log.e(TAG, "Error retrieving URL for '" + bookName + ":" + book + " " + chapter + "' from server. Error: " + t.getMessage());
                if (callbacks != null) {
                    callbacks.onFailure(item);
                }
            }

            // Parses a response and saves the URL of the matching element
            private boolean parseResponse(Response<ResponseBody> response) {
                try {
                    ResponseBody body = response.body();
                    if (body == null) {
                        Log.e(TAG, "Response body is null");
                        return false;
                    }

                    // try-with-resources on the body closes the response even on the early false
                    // returns below.
                    try (body) {
                        // Get the body as a string of JSON text
                        String jsonText = body.string();
                        JsonObject json = JsonParser.parseString(jsonText).getAsJsonObject();
                        if (json == null) {
                            Log.e(TAG, "Failed to parse JSON");
                            return false;
                        }

                        JsonArray data = json.getAsJsonArray("data");
                        if (data == null || data.isEmpty()) {
                            Log.e(TAG, "Failed to get 'data' array of elements in JSON");
                            return false;
                        }

                        // With several elements, match the element to the first verse of the reference
                        boolean matchVerse = data.size() > 1 && item.isChapterBased() && item.getReference().hasVerses();
                        String url = null;
                        for (int index = 0; index < data.size(); index++) {
                            JsonObject element = data.get(index).getAsJsonObject();
                            String path = StringUtils.normalizePath(element.has("path") ? element.get("path").getAsString() : null);
                            // When matching by verse, an element is skipped if its path is blank
                            // or its verse_start differs from the reference's first verse.
                            // Otherwise the first element with a non-blank path is used.
                            if (StringUtils.isBlank(path) || matchVerse && element.get("verse_start").getAsInt() != item.getReference().getVerseStart()) {
                                continue;
                            }
                            url = path;
                            break;
                        }

                        if (StringUtils.isBlank(url)) {
                            Log.e(TAG, "Failed to get 'path' property of element in JSON");
                            return false;
                        }

                        saveUrl(url);
                        return true;
                    }
                }
                catch (IOException e) {
                    Log.e(TAG, "Exception while getting body as string: " + e.getMessage());
                    Log.e(TAG, Log.getStackTraceString(e));
                    return false;
                }
                catch (RuntimeException e) {
                    Log.e(TAG, "Failed to parse JSON: " + e.getMessage());
                    return false;
                }
            }

            // Saves the URL in the download tracker
            private void saveUrl(String url) {
                String fileName = StringUtils.fileNameOf(url);
                DownloadTracker tracker = AudioDownloadManager.this.getListener();
                AudioFile audioFile = item.getAudioFile();
                audioFile.setFileName(fileName);
                audioFile.setSourceUrl(url);
                // recordDownload stores the file name taken from the URL before onSuccess runs, so
                // the tracker has the name before the path is resolved.
                tracker.recordDownload(item.getBible(), publication, reference, audioFile.getFileName());
                tracker.flush();

                Log.i(TAG, "Retrieved download URL from server: " + describeMedia(item));
                if (callbacks != null) {
                    callbacks.onSuccess(item);
                }
            }

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                int statusCode = response.code();
                boolean handled = true;
                // Only a 200 response is parsed. A 403 and every other status end up in
                // callbacks.onFailure, the same as a network failure.
                switch (statusCode) {
                    case 200: {
                        // OK
                        handled = parseResponse(response);
                    } break;
                    case 403: {
                        // Permission Denied
                        Log.e(TAG, "Permission denied for '" + bookName + ":" + book + " " + chapter + "' from server.");
                        handled = false;
                    } break;
                    default: {
                        // Other error
                        Log.e(TAG, "Error retrieving URL for '" + bookName + ":" + book + " " + chapter + "' from server.");
                        handled = false;
                    } break;
                }

                if (!handled) {
                    // The download task failed
                    if (callbacks != null) {
                        callbacks.onFailure(item);
                    }
                }
            }
        };

        // Does the asset use the video endpoint?
        if (getReader().usesVideoEndpoint(asset)) {
            request.requestVideoUrl(bookName, book, chapter, callback);
        }
        else {
            request.requestAudioUrl(bookName, book, chapter, callback);
        }
    }

    /**
     * Checks whether a file exists.
     *
     * @param fileName the name of the file
     * @param storagePath the path to the folder where the file is located
     * @return true if the file exists on the device; otherwise, false
     */
    public boolean fileExists(String fileName, String storagePath) {
        // See if the file already exists on this device
        boolean exists = getFileNameGenerator().fileExists(fileName, storagePath);

        return exists;
    }

    /**
     * Finds a downloaded file in the audio downloads database for the specified chapter.
     *
     * <p>If the record is found but the file no longer exists, the record is deleted.</p>
     *
     * @param request the download request
     * @return if found, the audio file downloaded info, otherwise, null
     */
    public DownloadedFile findInDatabase(Reference request) {
        DownloadedFile downloadedFile = null;

        try {
            // Get the database
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                // Check whether the audio downloads table exists in the database
                if (DbUtils.tableExists(db, AUDIO_TABLE)) {
                    // Get the record of the file by chapter
                    String where = buildWhereClause(db, request);
                    String sql = String.format("SELECT * FROM %s WHERE %s", AUDIO_TABLE, where);
                    Cursor cursor = db.rawQuery(sql, null);

                    // Get the fields of the audio files record
                    String referenceName = request.getReferenceString();
                    int count = cursor.getCount();
                    if (count > 0) {
                        cursor.moveToFirst();
                        String fileName = cursor.getString(cursor.getColumnIndexOrThrow("filename"));
                        String location = cursor.getString(cursor.getColumnIndexOrThrow("location"));
                        // Only the first matching row is read. The cursor is closed on both
                        // branches before any further database call.
                        cursor.close();

                        Log.i(TAG, "Audio download found in database: " + referenceName + " - " + fileName + ", " + location);

                        // Check whether the audio file still exists on the device
                        boolean fileExists = fileExists(fileName, location);
                        if (fileExists) {
                            downloadedFile = new DownloadedFile(fileName, location);
                            Log.i(TAG, "Audio file found on device: " + fileName);
                        }
                        else {
                            Log.i(TAG, "Audio file not found on device. It might have been deleted: " + fileName);
                            deleteFromDatabase(request);
                        }
                    }
                    else {
                        Log.i(TAG, "Audio download not found in database: " + referenceName);
                        cursor.close();
                    }
                }
                else {
                    Log.i(TAG, "Audio downloads database table not found");
                }
            }
        }
        catch (Exception e2) {
            String message = e2.getMessage() != null ? e2.getMessage() : "";
            Log.e(TAG, "Failed to read audio downloads database: " + message);
        }

        return downloadedFile;
    }

    /**
     * Gets the path of the file from the file name generator and records it in the database once.
     *
     * @param item the download item
     * @param info the download information
     * @return the path of the file
     */
    public String resolveFilePath(ChapterDownload item, DownloadInfo info) {
        String path = this.fileNameGenerator.buildPath(info);
        // info.isSaved() guards against inserting the same record twice when this is called more
        // than once with the same info.
        if (StringUtils.isNotBlank(path) && !info.isSaved()) {
            Reference request = createChapterRequest(item);
            item.getAudioFile().setPath(path);
            saveToDatabase(request, item.getAudioFile());
            info.setSaved(true);
        }
        return path;
    }

    private DownloadInfo createCallbackInfo(ChapterDownload item) {
        Asset asset = getMediaType(item);
        return new DownloadInfo(item.getPublication(), asset, item.getAudioFile());
    }

    /**
     * Create a new Reference instance for the item.
     */
    private Reference createChapterRequest(ChapterDownload item) {
        Reference request;
        if (item.isChapterBased()) {
            // Chapter-based items copy the item's reference, filling in the Bible code and book
            // from the item when the reference leaves them out.
            request = new Reference(item.getReference().getReferenceString());
            if (!request.hasBibleCode()) {
                // DEFAULT BIBLE CODE TO THAT OF THE CURRENT BIBLE BEING DOWNLOADED.
                request.setBibleId(item.getBible().getId());
            }

            if (!request.hasBookName()) {
                // DEFAULT BOOK NAME TO THAT OF THE CURRENT PUBLICATION BEING DOWNLOADED.
                request.setBookId(item.getPublication().getBookId());
            }
        }
        else {
            String bc = item.getBible().getId();
            String book = item.getPublication().getBookId();
            int chapter = item.getChapterNumber();
            request = new Reference(bc, book, chapter);
        }

        return request;
    }

    /**
     * Saves the path to the audio file.
     *
     * @param request    the audio track
     * @param audioFile the audio file on the device
     */
    public void saveToDatabase(Reference request, AudioFile audioFile) {
        // Save the path to the audio file
        String fileName = audioFile.getFileName();
        String location = audioFile.getPath();

        // Get the size of the audio file
        if (!audioFile.hasSize()) {
            // The size is read from the file only when the audio file has none yet.
            // saveDownloadedFile sets the size first, so that path skips this read.
            long size = FileUtils.getFileSize(location);
            audioFile.setSize(size);
        }

        Log.i(TAG, "Saving to audio downloads database: " + fileName + ", " + location + " (" + StringUtils.formatSize(audioFile.getSize()) + ")");

        try {
            // Get the database
            SQLiteDatabase db = getDatabase();
            if (db != null) {
                // Create the audio downloads table if it does not exist
                createTableIfMissing(db);

                // Create a record with the audio file information
                ContentValues values = new ContentValues();
                values.put("bc", request.getBibleCode());
                values.put("book", request.getBookName());
                values.put("chapter", request.getChapter());
                values.put("ref", request.getReferenceString());
                values.put("filename", fileName);
                values.put("location", location);
                values.put("date", formatDate(DateUtils.now()));
                values.put(COL_SIZE, audioFile.getSize());

                // Insert the record into the database
                db.insert(AUDIO_TABLE, null, values);
            }
        }
        catch (Exception exception) {
            // Log the error
            String message = exception.getMessage() != null ? exception.getMessage() : "";
            Log.e(TAG, "Failed to save to audio downloads database: " + message);
        }
    }

    private String formatDownloadTitle(String text, ChapterDownload item) {
        String title;
        if (item.isChapterBased() && item.getReference().hasReferenceString()) {
            Reference reference = item.getReference();
            String referenceString = getReader().buildReference(item.getBible(), reference, true, false);
            // For chapter-based items, "%book %chapter" is replaced as a whole with the formatted
            // reference. Picture stories drop " %chapter" together with its leading space.
            title = text.replace("%book %chapter", referenceString);
        }
        else {
            title = text.replace("%book", item.getPublication().getBookName());
            if (Publication.isPictureStory(item.getPublication())) {
                title = title.replace(" %chapter", "");
            }
            else {
                title = title.replace("%chapter", Integer.toString(item.getChapterNumber()));
            }
        }

        return title;
    }

    /**
     * Returns the media type asset of a download item.
     *
     * @param item the download item
     * @return the asset
     */
    private Asset getMediaType(DownloadItem item) {
        // Look for media based on an id
        String assetId = item.getMediaId();
        Asset asset = getReader().getSettings().getAssets().findAsset(assetId);

        return asset;
    }

    /**
     * Gets the path to the directory where file is downloaded based on the media type.
     *
     * @param item the download item
     * @return the download directory path
     */
    private String getDownloadDirectory(DownloadItem item) {
        Asset asset = getMediaType(item);
        String path = getFileNameGenerator().getLocalDirectory(asset);
        FileUtils.mkdirs(path);
        return path;
    }

    private String getFilePath(DownloadItem item) {
        return FileUtil.join(getDownloadDirectory(item), item.getFileName());
    }

    private String getMediaStoreFolder(DownloadItem item) {
        return getReader().getAppName();
    }

    /**
     * Returns the value of the reference column in the database.
     *
     * @param cursor the cursor pointing to the current record
     * @return reference string
     */
    private String getRefColumn(Cursor cursor) {
        String rval = "";
        int index = cursor.getColumnIndex("ref");
        if (index >= 0) {
            rval = cursor.getString(index);
        }

        return rval;
    }

    /**
     * Finds the audio file using a download request.
     *
     * @param publication publication
     * @param request     the download request
     * @return the associated audio file; otherwise, null
     */
    private AudioFile findMatchingFile(Publication publication, Reference request) {
        AudioFile audioFile = null;
        if (publication.hasBlocks()) {
            // Get the reference for the audio file in the record
            if (request.hasReferenceString()) {
                // Try to find the audio file associated with the reference
                ArrayList<ThemeTarget> stories = publication.getBlocks();
                for (ThemeTarget story: stories) {
                    // Check whether the story contains the target audio file
                    Reference storyReference = story.getReference();
                    if (isSameRequest(storyReference, request)) {
                        // Return the audio file for the story
                        audioFile = story.getAudioFile();
                        break;
                    }
                }
            }
        }

        // Falls back to the publication's per-chapter audio file when no story block matched.
        if (audioFile == null) {
            // Check whether the publication audio file matches the requested file
            audioFile = publication.getPageOptions(request.getChapter());
        }

        return audioFile;
    }

    // Compares book, chapter and verses of two references
    private boolean isSameRequest(Reference first, Reference second) {
        // A missing book name compares as an empty string, so two references without a book are
        // treated as equal on that field.
        return first != null && second != null
                && (first.hasBookName() ? first.getBookName() : "").equals(second.hasBookName() ? second.getBookName() : "")
                && first.getChapter() == second.getChapter()
                && first.getVerseStart() == second.getVerseStart()
                && first.getEndChapter() == second.getEndChapter()
                && first.getVerseEnd() == second.getVerseEnd();
    }

    private boolean needsUrlRefresh(DownloadItem item) {
        // Returns true when the item is remote and its URL has no "Expires=" parameter.
        // processNextDownload then downloads directly instead of asking the server for a fresh
        // URL.
        return item.isRemote() && !isExpired(item.getUrl());
    }

    private String buildWhereClause(SQLiteDatabase db, Reference request) {
        if (hasColumn(db, "ref") && request.hasReferenceString()) {
            // The ref column is preferred when it exists and the request has a reference string.
            // Otherwise rows are matched on Bible code, book and chapter. Values are placed inside
            // double quotes with doubled quotes, while chapter is an int.
            return "ref = \"" + escapeQuotes(request.getReferenceString()) + "\"";
        }
        return "bc = \"" + escapeQuotes(request.getBibleCode()) + "\" AND book = \"" + escapeQuotes(request.getBookName()) + "\" AND chapter = " + request.getChapter();
    }

    // Doubles the double quotes of a value used in a double-quoted SQL string
    private String escapeQuotes(String value) {
        if (value != null) {
            // Inside a double-quoted SQL string a quote is written twice. For example, a"b becomes
            // a""b.
            return value.replace("\"", "\"\"");
        }
        return "";
    }

    private void createTableIfMissing(SQLiteDatabase db) {
        if (!DbUtils.tableExists(db, AUDIO_TABLE)) {
            String ddl = getCreateTableSql();
            db.execSQL(ddl);
        }
    }

    private String getCreateTableSql() {
        return "CREATE TABLE " + AUDIO_TABLE + " (id INTEGER PRIMARY KEY, bc TEXT, book TEXT, chapter INTEGER, ref TEXT, voice TEXT, filename TEXT, location TEXT, date DATETIME," + COL_SIZE + " INTEGER DEFAULT 0);";
    }

    /**
     * Delete the records with given ids.
     *
     * <p>The ids are deleted in batches of 20, each in its own transaction.</p>
     *
     * @param db the SQLiteDatabase to use
     * @param ids the list of ids of records to delete
     */
    public static void deleteRecordsById(SQLiteDatabase db, List<Integer> ids) {
        // Process the ids in chunks to limit the number of bind parameters per statement
        final int MAX_PARAMS = 20;

        // An empty list runs no statement.
        for (int offset = 0; offset < ids.size(); offset += MAX_PARAMS) {
            int end = Math.min(offset + MAX_PARAMS, ids.size());
            List<Integer> batch = ids.subList(offset, end);

            String placeholders = makePlaceholderString(batch.size());
            String sql = "DELETE FROM " + AUDIO_TABLE + " WHERE id IN (" + placeholders + ")";

            db.beginTransaction();
            try {
                try (SQLiteStatement stmt = db.compileStatement(sql)) {
                    for (int i = 0; i < batch.size(); i++) {
                        stmt.bindLong(i + 1, batch.get(i));
                    }
                    stmt.executeUpdateDelete();
                }
                db.setTransactionSuccessful();
                Log.d(TAG, batch.size() + " rows deleted.");
            }
            finally {
                db.endTransaction();
            }
        }
    }

    /**
     * count = 3 gives "?,?,?". count = 0 gives an empty string, which is never used because
     * batches are never empty.
     */
    private static String makePlaceholderString(int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            if (sb.length() > 0){
                sb.append(",");
            }
            sb.append("?");
        }

        return sb.toString();
    }

    private FontManager getFontManager() {
        return FontManager.INSTANCE;
    }

    private Context getContext() {
        return this.context;
    }

    private TextRenderer getTextRenderer() {
        ReaderApp app = getAppComponent();
        return app.getServices().getTextRenderer();
    }

    private DataSource getDatabaseHelper() {
        ReaderApp app = (ReaderApp) getContext();
        return app.getDataSource();
    }

    private ReaderApp getAppComponent() {
        ReaderApp app = (ReaderApp) this.context.getApplicationContext();
        return app;
    }

    private MediaController getParentSettings() {
        return (MediaController) getSettingsProvider();
    }

    private void startFileDownload(DownloadItem item) {
        requestDownloadUrl(item);
    }

    private void requestDownloadUrl(DownloadItem item) {
        // Get the URL of the file
        String url = item.getUrl();

        // Make the document request
        Call<ResponseBody> call = ServerApi.get().fetch(url);
        Callback<ResponseBody> callback = new DownloadUrlCallback(this, item);
        call.enqueue(callback);
    }

    /** Writes the response body to the download file and reports the progress. */
    void writeResponseToFile(ResponseBody body, DownloadItem item, DownloadProgressListener listener) {
        String folder = getDownloadDirectory(item);
        String fileName = item.getFileName();
        File file = new File(folder, fileName);
        // This runs on the FileSaverThread handler, so disk writes stay off the main thread and
        // off the network callback thread. try-with-resources closes both the body stream and the
        // file on every path.
        try (InputStream is = body.byteStream(); FileOutputStream fos = new FileOutputStream(file)) {
            // Write the contents of the stream to the file
            byte[] buffer = new byte[4096];
            long fileSize = body.contentLength();
            long downloaded = 0;
            int read;
            int progress = 0;
            while ((read = is.read(buffer)) != -1) {
                fos.write(buffer, 0, read);
                downloaded += read;
                // The check runs after the write, so the chunk already read is still written to
                // the file. On cancel, neither onComplete nor onError is called and the partial
                // file stays on disk.
                if (item.isCancelled()) {
                    break;
                }

                // Post progress
                progress = (int) (100L * downloaded / fileSize);
                // Listeners are notified only when the whole percentage changes, not for every 4
                // KB buffer, which limits the number of main-thread posts.
                if (item.getProgress() != progress) {
                    item.setProgress(progress);
                    notifyProgressChanged(item);
                }
            }

            if (!item.isCancelled()) {
                if (listener != null) {
                    listener.onComplete(item);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "Error saving file: " + e.getMessage());
            if (listener != null) {
                listener.onError(item);
            }
        }
    }

    Handler getHandler() {
        return this.fileHandler;
    }

    private String describeMedia(DownloadItem item) {
        String description;
        if (item instanceof ChapterDownload) {
            ChapterDownload download = (ChapterDownload) item;
            Bible bible = download.getBible();
            Publication publication = download.getPublication();
            description = bible.getId() + "|" + publication.getBookId() + "." + download.getChapterNumber();
        }
        else {
            description = item.getFileName();
        }
        return description;
    }

    private void removeFromQueue(DownloadItem item) {
        // Remove the item from the download queue
        this.queue.remove(item);
        getAppComponent().clearCachedUrl(item.getUrl());

        // Is the queue now empty?
        if (this.queue.isEmpty()) {
            onQueueIdle();
        }
    }

    private void clearQueue() {
        // Clear the cached URLs
        int count = this.queue.size();
        for (int index = 0; index < count; index++) {
            DownloadItem item = this.queue.get(index);
            if (item.isRemote()) {
                getAppComponent().clearCachedUrl(item.getUrl());
            }
        }

        // Remove the items from the queue
        this.queue.clear();
        this.pendingCount = 0;

        // The queue is empty
        onQueueIdle();
    }

    private DownloadItem peekQueueHead() {
        DownloadItem item = null;
        if (!this.queue.isEmpty()) {
            item = this.queue.get(0);
        }

        return item;
    }

    private static String getFormattedString(String format, Object... args) {
        LocalizedStrings localizeStrings = LocalizedStrings.INSTANCE;
        String text = localizeStrings.format(format, args);
        return text;
    }

    private String getLocalizedString(String id) {
        LocalizedStrings localizeStrings = LocalizedStrings.INSTANCE;
        String rawText = localizeStrings.get(id);
        return rawText;
    }

    private String formatDate(Date date) {
        String text = DateFormats.getDateFormat().format(date);
        return text;
    }

    private boolean hasColumn(SQLiteDatabase db, String targetColumn) {
        Cursor cursor = db.rawQuery("PRAGMA table_info(" + AUDIO_TABLE + ");", null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndexOrThrow("name");
                    String column = cursor.getString(columnIndex);
                    if (targetColumn.equals(column)) {
                        return true; //Column exists
                    }
                }
            }
            finally {
                cursor.close();
            }
        }

        return false; //Column does not exist
    }

    private void addReferenceColumn(SQLiteDatabase db) {
        // Does the downloads database exist?
        if (DbUtils.tableExists(db, AUDIO_TABLE)) {
            // Does the column for the reference exist?
            boolean result = hasColumn(db, "ref");
            if (!result) {
                // Add the reference column
                Log.i(TAG, "Adding reference column to audio files database");
                String sql = "ALTER TABLE " + AUDIO_TABLE + " ADD COLUMN ref TEXT;";
                db.execSQL(sql);
            }
        }
    }

    private void addFilesizeColumn(SQLiteDatabase db) {
        // Does the downloads database exist?
        if (DbUtils.tableExists(db, AUDIO_TABLE)) {
            // Does the column for the file size exist?
            boolean result = hasColumn(db, COL_SIZE);
            if (!result) {
                // Add the file size column
                Log.i(TAG, "Adding filesize column to audio files database");
                String sql = "ALTER TABLE " + AUDIO_TABLE + " ADD COLUMN " + COL_SIZE + " INTEGER DEFAULT 0;";
                db.execSQL(sql);
            }
        }
    }

    /**
     * Both steps do nothing when the table does not exist yet, because createTableIfMissing later
     * creates it with all columns.
     */
    private void setupDatabase(SQLiteDatabase db) {
        // Add the 'ref' and 'filesize' columns to the database if they do not exist
        addReferenceColumn(db);
        addFilesizeColumn(db);
    }

    /**
     * Creates an object from a database record.
     *
     * @param bc      the Bible code from the database
     * @param book    the book from the database
     * @param chapter the chapter from the database
     * @param ref     the reference from the database
     * @return the request created from the database data
     */
    private Reference createRequestFromRecord(String bc, String book, int chapter, String ref) {
        Reference chapterRequest;
        // Newer records carry a ref string, which is used in preference. Older rows without one
        // are rebuilt from the Bible code, book and chapter.
        if (StringUtils.isNotBlank(ref)) {
            chapterRequest = new Reference(ref);
            if (!chapterRequest.hasBibleCode()) {
                chapterRequest.setBibleId(bc);
            }
        }
        else {
            chapterRequest = new Reference(bc, book, chapter);
        }

        return chapterRequest;
    }
}
