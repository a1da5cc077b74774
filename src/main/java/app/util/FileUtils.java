/*
 * Static helpers that work on path strings. Null paths give false, 0 or null instead of an
 * exception. mkdirs and delete carry the real work, and the other names delegate to them. clearDir
 * deletes recursively, and normalize rewrites a path's text without touching the disk. getPath
 * passes URIs on to FileUtil.
 */
package app.util;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * File and folder helpers that work on path strings.
 */
public abstract class FileUtils {

    public static File toFile(String path) {
        return new File(path);
    }

    public static boolean exists(String path) {
        // A null path gives false instead of an exception.
        return path != null && new File(path).exists();
    }

    public static long getFileSize(String path) {
        // File.length also returns 0 for a missing file, so 0 cannot tell a missing file from an
        // empty one.
        return path == null ? 0 : new File(path).length();
    }

    /** The folder part of a path ("a/b/c.mp3" gives "a/b"); null when the path has none. */
    public static String getParentPath(String path) {
        // getParent returns null for a bare name such as "c.mp3".
        return path == null ? null : new File(path).getParent();
    }

    public static String parentOf(String path) {
        return getParentPath(path);
    }

    public static String getFolder(String path) {
        return getParentPath(path);
    }

    /** Creates the folder and any missing parents; true when the folder exists afterwards. */
    public static boolean mkdirs(String path) {
        if (path == null) {
            return false;
        }
        File folder = new File(path);
        // isDirectory comes first because mkdirs returns false when the folder already exists; a
        // plain file at the path gives false.
        return folder.isDirectory() || folder.mkdirs();
    }

    public static boolean createFolder(String path) {
        return mkdirs(path);
    }

    public static boolean createDirectory(String path) {
        return mkdirs(path);
    }

    /** Deletes the file; true when it was there and is gone. */
    public static boolean delete(String path) {
        // File.delete fails on a folder that is not empty, so that case gives false.
        return path != null && new File(path).delete();
    }

    public static boolean deleteFile(String path) {
        return delete(path);
    }

    /** Deletes what is at the path: a file, or a folder with everything in it. */
    public static void clearDir(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles returns null for a plain file, so the loop is skipped; children go first
        // because a folder that is not empty cannot be deleted.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                clearDir(child);
            }
        }
        // The result is not checked, so the method gives no sign when something could not be
        // deleted.
        file.delete();
    }

    /**
     * Normalizes a path: '\\' becomes '/', "." parts are dropped and "name/.." pairs removed, so
     * "a/./b/../c" gives "a/c". Text without separators is returned as it is; null stays null.
     */
    public static String normalize(String path) {
        // A plain name such as "file.txt" is returned unchanged.
        if (path == null || (path.indexOf('/') < 0 && path.indexOf('\\') < 0)) {
            return path;
        }
        String text = path.replace('\\', '/');
        boolean absolute = text.startsWith("/");
        java.util.LinkedList<String> parts = new java.util.LinkedList<>();
        for (String part : text.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            // ".." removes the last kept part unless there is none or that part is itself "..". So
            // "../a/../../b" gives "../../b", and "/.." keeps its "..".
            if (part.equals("..") && !parts.isEmpty() && !parts.getLast().equals("..")) {
                parts.removeLast();
            } else {
                parts.add(part);
            }
        }
        // Empty parts were skipped above, so "a//b" collapses to "a/b", and the leading slash is
        // put back for absolute paths.
        StringBuilder sb = new StringBuilder(absolute ? "/" : "");
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(parts.get(i));
        }
        // A trailing slash is kept only when something remains: "a/b/../" gives "a/", "./" gives
        // "" and "/" stays "/".
        if (text.endsWith("/") && parts.size() > 0) {
            sb.append('/');
        }
        return sb.toString();
    }

    /** The file path behind a picked content or file URI (see FileUtil.getPathFromUri). */
    public static String getPath(Context context, Uri uri) {
        // Same behaviour as FileUtil.getPathFromUri.
        return FileUtil.getPathFromUri(context, uri);
    }
}
