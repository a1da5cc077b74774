/*
 * Builds paths and finds the app's files. Almost every path goes through joinPath, which puts
 * exactly one slash between parts and skips empty ones. getPathIn prefers a copy in the app's
 * files folder and falls back to the assets path. getAppMediaPath prefers external storage and
 * falls back to the internal files folder. getPathFromUri checks a URI in this order: file scheme,
 * document URIs by their provider authority, then other content URIs. It finishes with a query for
 * the MediaStore data column.
 */
package app.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.util.Locale;

/**
 * Path building and the app's folders: files the app keeps on the device, files it ships in its
 * assets, and media files it downloads.
 */
public abstract class FileUtil {

    /** Joins path parts with '/', adding no second '/' where a part already ends with one. */
    public static String joinPath(String first, String... more) {
        // A null first part counts as empty.
        StringBuilder sb = new StringBuilder(first == null ? "" : first);
        for (String part : more) {
            // Null or empty parts are skipped, so joinPath("a", "", "b") gives "a/b".
            if (part == null || part.isEmpty()) {
                continue;
            }
            boolean endsWithSlash = sb.length() > 0 && sb.charAt(sb.length() - 1) == '/';
            boolean startsWithSlash = part.startsWith("/");
            // Joining "a" and "b" adds a slash, while "a/" and "/b" drop one of the two. Only one
            // leading slash is removed, so "a/" and "//b" give "a//b". With an empty start, "/b"
            // is kept as it is, so it stays absolute.
            if (sb.length() > 0 && !endsWithSlash && !startsWithSlash) {
                sb.append('/');
            } else if (endsWithSlash && startsWithSlash) {
                part = part.substring(1);
            }
            sb.append(part);
        }
        return sb.toString();
    }

    public static String joinPath(File folder, String name) {
        return joinPath(folder.getAbsolutePath(), name);
    }

    public static String join(String folder, String name) {
        return joinPath(folder, name);
    }

    /**
     * The names are passed on as the varargs array, so each one becomes its own path part.
     */
    public static String resolvePath(String folder, String... names) {
        return joinPath(folder, names);
    }

    /** A MediaStore relative path such as "Pictures/MyApp" from a folder and the app's folder. */
    public static String buildPath(String folder, String appFolder) {
        return joinPath(folder, appFolder);
    }

    /**
     * The name under which a file is shared: the file name of the path, spaces replaced by '_'
     * and lower-cased in the given locale.
     */
    public static String buildFileName(String path, Locale locale) {
        // A null from StringUtils.getFileName is passed on as null.
        String name = StringUtils.getFileName(path);
        if (name == null) {
            return null;
        }
        // A null locale falls back to Locale.ROOT, so lower-casing does not depend on the device
        // language; "My Song.MP3" gives "my_song.mp3".
        return name.replace(' ', '_').toLowerCase(locale != null ? locale : Locale.ROOT);
    }

    /** Creates the folder and any missing parents. */
    public static boolean ensureDirectory(String path) {
        return FileUtils.mkdirs(path);
    }

    /**
     * A file the app keeps in a folder of its own: the path under the app's files folder when the
     * file is there, otherwise the path of the same file in the app's assets ("fonts/x.ttf").
     */
    public static String getPathIn(Context context, String fileName, String folder) {
        // Looks for the file at <files folder>/<folder>/<fileName>.
        File file = new File(new File(context.getFilesDir(), folder), fileName);
        if (file.exists()) {
            return file.getAbsolutePath();
        }
        // The fallback is returned without checking whether the asset exists.
        return getAssetPath(context, fileName, folder);
    }

    /** The path of a file shipped in the assets folder: ("a.mp3", "audio") gives "audio/a.mp3". */
    public static String getAssetPath(Context context, String fileName, String folder) {
        // The result is relative, as AssetManager.open expects, unlike the absolute path returned
        // for the files folder.
        return joinPath(folder, fileName);
    }

    /**
     * Where a downloaded media file is kept: a folder in the app's external files folder (the
     * internal files folder when there is no external storage).
     */
    public static String getAppMediaPath(Context context, String fileName, String folder) {
        // getExternalFilesDir returns null when external storage is not available, hence the
        // fallback.
        File base = context.getExternalFilesDir(null);
        if (base == null) {
            base = context.getFilesDir();
        }
        // ("a.mp3", "audio") gives <base>/audio/a.mp3.
        return joinPath(base.getAbsolutePath(), folder, fileName);
    }

    /** Lets the media scanner add the file, so it shows in gallery and music apps. */
    public static void scanFile(Context context, String path) {
        if (context != null && path != null) {
            // With null MIME types the scanner works the type out itself, and with a null callback
            // the caller gets no notice when scanning ends.
            MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
        }
    }

    /**
     * Same behaviour as getPathFromUri.
     */
    public static String getPath(Context context, Uri uri) {
        return getPathFromUri(context, uri);
    }

    /**
     * The file path behind a URI: the path of a file URI, the file of a document from the device
     * storage, or the data column of a MediaStore item. Null when the URI names no local file.
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            String authority = uri.getAuthority();
            if ("com.android.externalstorage.documents".equals(authority)) {
                // A document id such as "primary:Music/a.mp3" becomes <external
                // storage>/Music/a.mp3; ids from other volumes give null.
                String[] parts = docId.split(":", 2);
                if ("primary".equalsIgnoreCase(parts[0]) && parts.length > 1) {
                    return joinPath(Environment.getExternalStorageDirectory().getAbsolutePath(), parts[1]);
                }
                return null;
            }
            if ("com.android.providers.downloads.documents".equals(authority)) {
                // An id starting with "raw:" carries the path itself, so "raw:/storage/x.pdf"
                // gives "/storage/x.pdf".
                if (docId.startsWith("raw:")) {
                    return docId.substring(4);
                }
                try {
                    // A numeric id is appended to the public downloads URI; an id that is not a
                    // number ends in the catch and gives null.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
                    return queryDataColumn(context, contentUri, null, null);
                } catch (NumberFormatException e) {
                    return null;
                }
            }
            if ("com.android.providers.media.documents".equals(authority)) {
                // "image:42" queries the images table with "_id=?" and "42"; kinds other than
                // image, video and audio give null.
                String[] parts = docId.split(":", 2);
                Uri contentUri;
                if ("image".equals(parts[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(parts[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(parts[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    return null;
                }
                return queryDataColumn(context, contentUri, "_id=?", new String[] {parts.length > 1 ? parts[1] : ""});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Other content URIs are asked for their data column directly.
            return queryDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * Returns the data column of the first row, or null when there is no row, no such column, or
     * the provider refuses. The finally block closes the cursor on every path.
     */
    private static String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String column = MediaStore.MediaColumns.DATA;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[] {column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(column);
                // getColumnIndex returns -1 when the provider has no such column.
                return index >= 0 ? cursor.getString(index) : null;
            }
        } catch (IllegalArgumentException | SecurityException e) {
            // the provider has no data column or does not let the app read it
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
