/*
 * Turns a font path into a Typeface. A leading slash chooses a device file, and any other path an
 * asset. Every read failure becomes null with a logged warning.
 */
package app.util;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.File;

/**
 * Loads font files: an absolute path from the device, any other path from the app's assets.
 */
public abstract class TypefaceLoader {

    /** The typeface of the font file, or null when it cannot be read. */
    public static Typeface loadTypeface(Context context, String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        try {
            // The device file's existence is checked first, so a missing file gives null without
            // going through the exception path.
            if (path.startsWith("/")) {
                return new File(path).exists() ? Typeface.createFromFile(path) : null;
            }
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (RuntimeException e) {
            // Typeface throws when the file is missing or is not a font
            Log.w("TypefaceLoader", "Cannot load font " + path + ": " + e.getMessage());
            return null;
        }
    }
}
