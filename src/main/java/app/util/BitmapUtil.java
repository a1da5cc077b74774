/*
 * Static helpers in four groups: parsing colours from style text, converting dp and reading screen
 * sizes, loading bitmaps, and saving them. Colour parsing always goes through
 * ColorUtils.parseColor. loadAsset tells device paths from asset names by a leading slash, and
 * loadFromAssets also reads from the images folder of the assets. For saving, saveToFile writes
 * straight to a path, while saveToShare picks a name and hands off to saveToMediaStore, which
 * creates a MediaStore entry first and removes it again if the JPEG cannot be written.
 */
package app.util;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.core.graphics.drawable.DrawableCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Bitmaps (loading from assets or files, adjusting, saving as JPEG), colours of style values and
 * screen sizes.
 */
public abstract class BitmapUtil {
    private static final String TAG = "BitmapUtil";

    // ── Colours ───────────────────────────────────────────────────────────

    /** The colour of a style value, or the default when it is empty or not a colour. */
    public static int parseColor(String color, int defaultColor) {
        return ColorUtils.parseColor(color, defaultColor);
    }

    /**
     * Gives the same result as parseColor; all three colour helpers here delegate to
     * ColorUtils.parseColor.
     */
    public static int parseColorOr(String color, int defaultColor) {
        return ColorUtils.parseColor(color, defaultColor);
    }

    public static int colorOrDefault(String color, int defaultColor) {
        return ColorUtils.parseColor(color, defaultColor);
    }

    /** The hue of the colour in degrees, 0 to 360 (0 for greys, black and white). */
    public static float getHue(int color) {
        // colorToHSV fills the array with hue, saturation and value in that order; only the hue is
        // returned.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[0];
    }

    /**
     * The colour of the shadow under a bar: the shadow colour when it is one, otherwise the
     * background colour darkened by a fifth, otherwise a translucent black.
     */
    public static int getShadowColor(String backgroundColor, String shadowColor) {
        // The text is trimmed before parsing, the same way ColorUtils.parseColor handles it.
        if (StringUtils.isValidColor(shadowColor)) {
            return Color.parseColor(shadowColor.trim());
        }
        if (StringUtils.isValidColor(backgroundColor)) {
            int color = Color.parseColor(backgroundColor.trim());
            // Each channel is scaled by 4/5 with integer division, and Color.rgb makes the result
            // opaque; for example 200,100,50 becomes 160,80,40.
            return Color.rgb(Color.red(color) * 4 / 5, Color.green(color) * 4 / 5, Color.blue(color) * 4 / 5);
        }
        // Black with alpha 0x40, roughly a quarter opaque.
        return 0x40000000;
    }

    /** Gives the view a background that fades from the shadow colour at the top to nothing. */
    public static void applyShadow(View view, int color) {
        GradientDrawable shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] {color, color & 0x00FFFFFF});
        view.setBackground(shadow);
    }

    /** A mutated copy of the drawable tinted with the colour (null stays null). */
    public static Drawable tintDrawable(Drawable drawable, int color) {
        if (drawable == null) {
            return null;
        }
        // mutate gives the wrapped drawable its own state, so the tint does not spread to other
        // drawables that share the same resource.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, color);
        return wrapped;
    }

    // ── Sizes ─────────────────────────────────────────────────────────────

    public static int dpToPx(Context context, int dp) {
        // The float result is rounded; for example, at density 1.5, 10 dp gives 15 px and 3 dp
        // gives 4.5, which rounds to 5.
        return Math.round(dpToPx(context, (float) dp));
    }

    public static float dpToPx(Context context, float dp) {
        // applyDimension multiplies dp by the display density taken from the context's resources.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    /** Width of the activity's display in pixels. */
    public static int getDisplayWidth(Activity activity) {
        // Reads the default display through the window manager, rather than the resource metrics
        // that getScreenWidth uses.
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    public static int getDisplayHeight(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels;
    }

    /**
     * Fits a button's text into the width: the text is never wider; with singleLine it stays on
     * one line and ends in "..." when too long, otherwise it wraps.
     */
    public static void applyWidth(TextView view, int width, boolean singleLine) {
        view.setMaxWidth(width);
        view.setSingleLine(singleLine);
        // Ellipsize is cleared when wrapping is allowed, so a view switched out of single-line
        // mode does not keep the end ellipsis.
        view.setEllipsize(singleLine ? TextUtils.TruncateAt.END : null);
    }

    // ── Loading ───────────────────────────────────────────────────────────

    /** The bitmap of an asset ("images/a.jpg"); null when it is missing or not an image. */
    public static Bitmap loadBitmap(AssetManager assets, String path) {
        // A null manager or an empty path returns null without touching the assets.
        if (assets == null || StringUtils.isEmpty(path)) {
            return null;
        }
        // try-with-resources closes the stream whether or not decoding works; decodeStream returns
        // null for data that is not an image, and that null is passed through.
        try (InputStream input = assets.open(path)) {
            return BitmapFactory.decodeStream(input);
        } catch (IOException e) {
            // A missing asset throws an IOException from open; it is logged and turned into null.
            Log.w(TAG, "Cannot load asset " + path + ": " + e.getMessage());
            return null;
        }
    }

    /** An image of the app's image list by its file name (the images folder of the assets). */
    public static Bitmap loadFromAssets(AssetManager assets, String path) {
        // Prefixes the images folder, so "a.jpg" is read from images/a.jpg in the assets.
        return loadBitmap(assets, "images/" + path);
    }

    /**
     * An image by path: an absolute path is read from the device (e.g. a picked photo), any other
     * is a file name of the app's image list, read from the images folder of the assets. Null when
     * it cannot be read.
     */
    public static Bitmap loadAsset(Context context, String path) {
        if (StringUtils.isEmpty(path)) {
            return null;
        }
        // Only a leading slash marks a device path, so "sub/a.jpg" is still read from the images
        // folder of the assets; decodeFile returns null when the file cannot be read.
        if (path.startsWith("/")) {
            return BitmapFactory.decodeFile(path);
        }
        return loadBitmap(context.getAssets(), "images/" + path);
    }

    /**
     * A copy of the bitmap with contrast, brightness and saturation changed (each -100 to 100, 0
     * leaves it).
     */
    public static Bitmap adjust(Bitmap source, int contrast, int brightness, int saturation) {
        // The result is a new ARGB_8888 bitmap of the same size as the source, and the source
        // itself is left unchanged.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        // adjustColor takes brightness first, so the arguments are reordered from this method's
        // signature; a hue of 0 adds no rotation.
        paint.setColorFilter(ColorUtils2.adjustColor(brightness, contrast, saturation, 0));
        new Canvas(result).drawBitmap(source, 0, 0, paint);
        return result;
    }

    // ── Saving ────────────────────────────────────────────────────────────

    /** Writes the bitmap as JPEG at the given quality; true when the file was written. */
    public static boolean saveToFile(Bitmap bitmap, String path, int quality) {
        if (bitmap == null || path == null) {
            return false;
        }
        // Missing parent folders are created first; the result of mkdirs is not checked, so a
        // folder that cannot be made surfaces as the IOException from FileOutputStream.
        File parent = new File(path).getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (OutputStream output = new FileOutputStream(path)) {
            // compress returns false when it cannot encode, and that becomes the result; quality
            // runs from 0 to 100.
            return bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output);
        } catch (IOException e) {
            Log.w(TAG, "Cannot save image " + path + ": " + e.getMessage());
            return false;
        }
    }

    /**
     * Same behaviour as saveToFile.
     */
    public static boolean save(Bitmap bitmap, String path, int quality) {
        return saveToFile(bitmap, path, quality);
    }

    /**
     * Adds the bitmap as a JPEG image to the shared pictures (MediaStore) under the relative folder
     * (e.g. "Pictures/MyApp"; from Android 10 on), named fileName. The image's URI, or null when it
     * could not be written.
     */
    public static Uri saveToMediaStore(Context context, Bitmap bitmap, String fileName, int quality, String folder) {
        // A null bitmap returns before any MediaStore entry is created, so nothing has to be
        // cleaned up.
        if (bitmap == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH is only set from API 29, the first level that has the column; before that
        // the folder is not passed.
        if (Build.VERSION.SDK_INT >= 29 && StringUtils.isNotEmpty(folder)) {
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        }
        // The insert creates an empty image entry first; null means the provider refused it.
        Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return null;
        }
        try (OutputStream output = context.getContentResolver().openOutputStream(uri)) {
            // A null stream and a failed compress both fall through to the cleanup below.
            if (output != null && bitmap.compress(Bitmap.CompressFormat.JPEG, quality, output)) {
                return uri;
            }
        } catch (IOException e) {
            Log.w(TAG, "Cannot save image " + fileName + ": " + e.getMessage());
        }
        // Any failure after the insert deletes the entry, so no empty image is left among the
        // shared pictures.
        context.getContentResolver().delete(uri, null, null);
        return null;
    }

    /**
     * Puts the bitmap in the shared pictures for sharing, named shareFileName (fileName when that
     * is empty); the image's URI, or null.
     */
    public static Uri saveToShare(Context context, Bitmap bitmap, String fileName, int quality, String shareFileName) {
        // An empty or null shareFileName falls back to fileName.
        String name = StringUtils.isNotEmpty(shareFileName) ? shareFileName : fileName;
        // The folder is the plain Pictures directory name, so from API 29 the image goes straight
        // into Pictures with no subfolder.
        return saveToMediaStore(context, bitmap, name, quality, Environment.DIRECTORY_PICTURES);
    }
}
