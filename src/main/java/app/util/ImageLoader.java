/*
 * Turns app pictures into Drawables: load always reads from the illustrations folder of the
 * assets, while loadDrawable prefers a file on the device and falls back to the assets. Every
 * stream opened is closed in a finally block, even when decoding throws, and an asset that cannot
 * be opened makes open throw IOException.
 */
package app.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import app.builder.AppContext;

/**
 * Loads the pictures the app shows: those the app definition names (the illustrations folder of the
 * assets) and a page's picture (an asset or a file).
 */
public class ImageLoader {
    private final Context context;

    public ImageLoader(Context context) {
        this.context = context;
    }

    public Drawable load(String fileName) throws IOException {
        // The name is joined under the illustrations folder, so it must be relative to that
        // folder.
        InputStream stream = context.getAssets().open(FileUtil.join(AppContext.getIllustrationsFolder(), fileName));
        try {
            return Drawable.createFromStream(stream, fileName);
        } finally {
            stream.close();
        }
    }

    /** A picture from the app's assets ("file:///android_asset/..." or a plain asset path) or a file. */
    public Drawable loadDrawable(String path) throws IOException {
        String assetPrefix = "file:///android_asset/";
        if (path.startsWith("file://") && !path.startsWith(assetPrefix)) {
            path = path.substring("file://".length());
        }
        if (!path.startsWith(assetPrefix) && new File(path).exists()) {
            return Drawable.createFromPath(path);
        }
        String assetPath = path.startsWith(assetPrefix) ? path.substring(assetPrefix.length()) : path;
        InputStream stream = context.getAssets().open(assetPath);
        try {
            return Drawable.createFromStream(stream, assetPath);
        } finally {
            stream.close();
        }
    }
}
