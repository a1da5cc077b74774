/*
 * Handles the app's file and media access. Text is written into the app's own folder. Files are
 * moved into the shared media store on API 29 and later. Downloads of some types are placed where
 * the library settings say. Network and storage state are checked on request. An instance uses the
 * context it was given. The version checks are static.
 */
package app.ui;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.FileInputStream;
import java.io.InputStream;

import app.main.AiAppBase;
import app.storage.StorageLocation;
import app.util.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The app's access to storage and media: its own folder, the shared media store (used from
 * Android 10 on, where apps can't write to shared folders by path), and the network.
 */
public class MediaController {
    private final Context context;

    public MediaController(Context context) {
        this.context = context;
    }

    /** Pictures and videos are saved and shared through the MediaStore (scoped storage, Android 10+). */
    public static boolean useMediaStore() {
        // Same test as usesScopedStorage: API level 29 or later.
        return android.os.Build.VERSION.SDK_INT >= 29;
    }

    /** The folder of the app's own files. */
    public String getRootPath() {
        return context.getFilesDir().getAbsolutePath();
    }

    /** Writes a text file in UTF-8, making its folder first; false when it cannot be written. */
    public boolean writeText(String path, String text) {
        File file = new File(path);
        File folder = file.getParentFile();
        if (folder != null) {
            // The result is not checked. If the folder cannot be made, opening the file fails and
            // writeText gives false.
            folder.mkdirs();
        }
        try (OutputStream out = new FileOutputStream(file)) {
            // getBytes with a charset name can throw UnsupportedEncodingException, which is an
            // IOException and so ends up in the false branch.
            out.write(text.getBytes("UTF-8"));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** From Android 10 on files for the user go through the media store. */
    public static boolean usesScopedStorage() {
        return Build.VERSION.SDK_INT >= 29;
    }

    public static boolean isMediaStoreEnabled() {
        return usesScopedStorage();
    }

    /** Shared storage can be written. */
    public static boolean isMediaReady() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        return network != null && network.isConnected();
    }

    /** Where the app keeps a downloaded file of that kind (its extension), as its settings say. */
    public StorageLocation getStorageLocation(String path) {
        // Lowercased so that "song.MP3" also matches "mp3".
        String extension = StringUtils.getExtension(path).toLowerCase();
        // Only mp3 and webm files consult the library settings, and only when the application is
        // an AiAppBase. Every other case gives APP_SPECIFIC.
        if (context.getApplicationContext() instanceof AiAppBase
                && (extension.equals("mp3") || extension.equals("webm"))) {
            AiAppBase app = (AiAppBase) context.getApplicationContext();
            return app.getScriptureReader().getSettings().storageLocationFor(extension);
        }
        return StorageLocation.APP_SPECIFIC;
    }

    /**
     * Moves the file into the media store, in the folder (e.g. "Music/App"); its uri, or null if
     * it could not be moved. The file is deleted once copied.
     */
    public Uri saveToMediaStore(String path, String folder) {
        File file = new File(path);
        // An extension the platform does not know gives null, and the entry is then stored as
        // application/octet-stream.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                StringUtils.getExtension(path).toLowerCase());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "application/octet-stream");
        // RELATIVE_PATH is a MediaStore column from API 29 on, so this method fits only where
        // useMediaStore is true.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Files.getContentUri("external"), values);
        // If the insert fails, nothing is written and the source file stays in place.
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(file); OutputStream out = resolver.openOutputStream(uri)) {
            // Copies in 8 KiB chunks until read reports the end of the file with -1.
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
        } catch (IOException e) {
            // Removes the half-written entry, so a failed copy leaves no empty file in the store.
            // The source file is kept.
            resolver.delete(uri, null, null);
            return null;
        }
        // Deleted only after the copy has finished, which makes this a move rather than a copy.
        file.delete();
        return uri;
    }

    /** Makes sure the app's folder is there (after settings or storage may have changed). */
    public void refresh() {
        // mkdirs does nothing when the folder already exists, so calling this again is harmless.
        new File(getRootPath()).mkdirs();
    }
}
