/*
 * Moves file data between content URIs, the app's cache and the shared storage folders. Picked
 * content is copied into the cache, either into a temp folder that prepareTempFolder empties or as
 * a picked-image file, and its path is returned. saveToDownloads goes the other way: it inserts a
 * MediaStore Downloads entry and streams a local file into it. Every copy returns null or false on
 * failure instead of throwing.
 */
package app.main;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import app.util.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies files the user picks into the app's own storage, where the app can read them by path.
 */
public class FileHelper {
    private final Context context;

    public FileHelper(Context context) {
        this.context = context;
    }

    /** A content URI other apps can open for a file of the app (see res/xml/file_paths.xml). */
    public Uri getUriForFile(File file) {
        // The authority is the package name plus ".file.provider"; it has to match the provider
        // declared for the app, or FileProvider throws.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".file.provider", file);
    }

    /** The path a file of this name is saved to: the shared folder of its kind. */
    public String resolve(String fileName) {
        return new File(getFolderPath(fileName), fileName).getPath();
    }

    /** The shared folder (MediaStore relative path) a file of this kind is saved to. */
    public String getFolderPath(String fileName) {
        // The extension test ignores case, so "PHOTO.JPG" goes to Pictures; anything not jpg, png
        // or mp4 falls to Downloads.
        String name = fileName.toLowerCase();
        if (name.endsWith(".jpg") || name.endsWith(".png")) {
            return Environment.DIRECTORY_PICTURES;
        }
        if (name.endsWith(".mp4")) {
            return Environment.DIRECTORY_MOVIES;
        }
        return Environment.DIRECTORY_DOWNLOADS;
    }

    private File getTempFolder() {
        return new File(context.getCacheDir(), "temp");
    }

    /** Empties (or creates) the folder for temporary copies. */
    public void prepareTempFolder() {
        File folder = getTempFolder();
        // Files left from earlier copies are removed first; mkdirs then recreates the folder if it
        // was missing.
        FileUtils.clearDir(folder);
        folder.mkdirs();
    }

    /** Copies a content URI's data to a file in the temporary folder; its path, or null. */
    public String copyToTempFile(Uri uri) {
        // The millisecond timestamp is the only thing that keeps names apart; prepareTempFolder
        // must have run so the folder exists.
        File file = new File(getTempFolder(), "media-" + System.currentTimeMillis());
        return copy(uri, file) ? file.getAbsolutePath() : null;
    }

    /** The shared downloads folder. */
    public File getDownloadDir(String fileName) {
        return new File(Environment.DIRECTORY_DOWNLOADS);
    }

    /**
     * Copies a file into the shared downloads (in the folder's sub-folder) through the MediaStore;
     * the new file's URI, or null.
     */
    public Uri saveToDownloads(String path, String folder, String fileName) {
        // The folder is cut from the start of "Download", so "/storage/emulated/0/Download/App"
        // becomes "Download/App"; if "Download" is absent, indexOf gives -1, the max makes it 0
        // and the whole folder string is used.
        String relativePath = folder.substring(Math.max(0, folder.indexOf(Environment.DIRECTORY_DOWNLOADS)));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
        ContentResolver resolver = context.getContentResolver();
        Uri uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
        // The MediaStore can refuse the insert; the caller then gets null and nothing is written.
        if (uri == null) {
            return null;
        }
        try (InputStream in = new FileInputStream(path); OutputStream out = resolver.openOutputStream(uri)) {
            // The stream is checked for null because openOutputStream may return null for this
            // URI.
            if (out == null) {
                return null;
            }
            copyStream(in, out);
            return uri;
        } catch (IOException e) {
            return null;
        }
    }

    private boolean copy(Uri uri, File file) {
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            // The output file is already created when the input turns out to be null, so an empty
            // file may be left in the temp folder.
            if (in == null) {
                return false;
            }
            copyStream(in, out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int count;
        // Copying stops on the first read that returns 0 or -1.
        while ((count = in.read(buffer)) > 0) {
            out.write(buffer, 0, count);
        }
    }

    /** Copies the picked image into the cache folder; its path, or null if it can't be read. */
    public String copyImage(Uri uri) {
        // The file goes straight into the cache folder, not the temp folder, so prepareTempFolder
        // does not remove it.
        File file = new File(context.getCacheDir(), "picked-image-" + System.currentTimeMillis());
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) {
                return null;
            }
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }
}
