/*
 * Holds one static joining rule that puts a relative name under a base folder or URL.
 */
package app.util;

/**
 * Path and URL joining.
 */
public abstract class PathUtils {

    /**
     * The path resolved against a base: a path that is already a URL or absolute is returned as
     * it is, any other is appended to the base with one '/' between ("a.mp4" and
     * "file:///android_asset/" give "file:///android_asset/a.mp4").
     */
    public static String combine(String path, String base) {
        // A null path, a path with any scheme, a rooted path or an empty base all come back
        // unchanged.
        if (path == null || path.contains("://") || path.startsWith("/") || StringUtils.isEmpty(base)) {
            return path;
        }
        return base.endsWith("/") ? base + path : base + "/" + path;
    }
}
