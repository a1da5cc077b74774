/*
 * Blurs a bitmap for Glide by working on a shrunken copy. transform scales the picture by
 * sampling, runs three horizontal-then-vertical box-blur passes over its packed ARGB pixel array,
 * and scales the result back to the source size. equals, hashCode and updateDiskCacheKey are all
 * derived from radius and sampling, so Glide's caches treat two instances with equal values as the
 * same transformation.
 */
package imaging;

import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * A Glide transformation that blurs a picture: it is scaled down by the sampling factor, blurred
 * with a box blur of the radius (three passes, close to a Gaussian blur) and scaled back up.
 */
public class BlurTransformation extends BitmapTransformation {
    private static final String ID = "imaging.BlurTransformation";
    private final int radius;
    private final float sampling;

    public BlurTransformation(int radius, float sampling) {
        this.radius = radius;
        this.sampling = sampling;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // Math.max keeps at least one pixel on each side; for example, a 400x200 picture at
        // sampling 0.25 is blurred at 100x50.
        int width = Math.max(1, Math.round(toTransform.getWidth() * sampling));
        int height = Math.max(1, Math.round(toTransform.getHeight() * sampling));
        Bitmap small = Bitmap.createScaledBitmap(toTransform, width, height, true);
        int[] pixels = new int[width * height];
        small.getPixels(pixels, 0, width, 0, 0, width, height);
        // The radius is scaled with the picture so the blur keeps its size once scaled back;
        // radius 20 at sampling 0.25 gives r = 5, an 11-pixel window.
        int r = Math.max(1, Math.round(radius * sampling));
        for (int pass = 0; pass < 3; pass++) {
            boxBlur(pixels, width, height, r, true);
            boxBlur(pixels, width, height, r, false);
        }
        Bitmap blurred = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        blurred.setPixels(pixels, 0, width, 0, 0, width, height);
        // Scaled to the source bitmap's own width and height.
        return Bitmap.createScaledBitmap(blurred, toTransform.getWidth(), toTransform.getHeight(), true);
    }

    /** Averages each pixel with the r pixels on each side along rows (or columns). */
    private static void boxBlur(int[] pixels, int width, int height, int r, boolean horizontal) {
        int lines = horizontal ? height : width;
        int length = horizontal ? width : height;
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                // The line is copied first so the window keeps reading the original values while
                // blurred ones are written back into pixels.
                line[i] = pixels[horizontal ? l * width + i : i * width + l];
            }
            long a = 0, red = 0, green = 0, blue = 0;
            // The first window is centred on pixel 0. Indexes outside the line are clamped, so the
            // edge pixel counts once for each missing neighbour.
            for (int i = -r; i <= r; i++) {
                int c = line[Math.max(0, Math.min(length - 1, i))];
                // The unsigned shift for alpha keeps it within 0 to 255 even when the top bit is
                // set.
                a += c >>> 24; red += (c >> 16) & 0xff; green += (c >> 8) & 0xff; blue += c & 0xff;
            }
            int count = 2 * r + 1;
            for (int i = 0; i < length; i++) {
                // Each channel sum is divided by the window size, for example 11 when r = 5, and
                // packed back as ARGB.
                pixels[horizontal ? l * width + i : i * width + l] = (int) (a / count) << 24 | (int) (red / count) << 16
                        | (int) (green / count) << 8 | (int) (blue / count);
                // Slides the window one step: the pixel at i - r leaves and the one at i + r + 1
                // enters, both clamped to the line, so each pixel costs constant work whatever r
                // is.
                int out = line[Math.max(0, i - r)];
                int in = line[Math.min(length - 1, i + r + 1)];
                a += (in >>> 24) - (out >>> 24);
                red += ((in >> 16) & 0xff) - ((out >> 16) & 0xff);
                green += ((in >> 8) & 0xff) - ((out >> 8) & 0xff);
                blue += (in & 0xff) - (out & 0xff);
            }
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlurTransformation && ((BlurTransformation) o).radius == radius && ((BlurTransformation) o).sampling == sampling;
    }

    @Override
    public int hashCode() {
        // For example, radius 20 and sampling 0.25 add 20000 + 25 to the hash of ID.
        return ID.hashCode() + radius * 1000 + Math.round(sampling * 100);
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The key text joins ID, radius and sampling, so changing either value gives a different
        // disk-cache entry.
        messageDigest.update((ID + radius + sampling).getBytes(StandardCharsets.UTF_8));
    }
}
