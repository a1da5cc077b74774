/*
 * Reads palette colours through ThemeManager, with a different fallback for each lookup. It also
 * builds one colour filter by chaining four matrices: hue rotation, contrast, brightness and
 * saturation. Each postConcat applies after the ones before it, so the order of these steps
 * changes the result.
 */
package app.util;

import android.graphics.ColorFilter;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;

import app.style.ThemeManager;

/**
 * Colours of the theme palette, and colour adjustment of images.
 */
public abstract class ColorUtils2 {

    /** The palette colour of a family at a shade ("Blue", "500"); black when the palette has none. */
    public static String getFamilyColor(String family, String shade) {
        return ThemeManager.getPaletteColor(family, shade, "#000000");
    }

    /**
     * The colour of a family at a shade that may lie between the palette's shades (150 is mixed
     * from 100 and 200); "" when the palette has no such family or shade.
     */
    public static String getShadedColor(String family, int shade) {
        // The shade is passed as its decimal text; the empty default lets callers tell a missing
        // colour apart, unlike getFamilyColor, which falls back to black.
        return ThemeManager.getPaletteColor(family, Integer.toString(shade), "");
    }

    /**
     * A colour filter that changes brightness, contrast and saturation (each -100 to 100, 0 leaves
     * it) and turns the hue by the given degrees.
     */
    public static ColorFilter adjustColor(int brightness, int contrast, int saturation, int hue) {
        return new ColorMatrixColorFilter(adjustMatrix(brightness, contrast, saturation, hue));
    }

    private static ColorMatrix adjustMatrix(int brightness, int contrast, int saturation, int hue) {
        ColorMatrix matrix = new ColorMatrix();

        // Wraps any hue into -180 to 179 degrees: 200 becomes -160 and -30 stays -30. A hue of 0,
        // or any multiple of 360, skips the rotation.
        float angle = (float) Math.toRadians(((hue % 360) + 540) % 360 - 180);
        if (angle != 0) {
            float cos = (float) Math.cos(angle);
            float sin = (float) Math.sin(angle);
            // The usual luminance weights for red, green and blue; the rotation is built around
            // them so that perceived brightness stays the same while the hue turns.
            float lr = 0.213f, lg = 0.715f, lb = 0.072f;
            matrix.postConcat(new ColorMatrix(new float[] {
                    lr + cos * (1 - lr) + sin * (-lr), lg + cos * (-lg) + sin * (-lg), lb + cos * (-lb) + sin * (1 - lb), 0, 0,
                    lr + cos * (-lr) + sin * 0.143f, lg + cos * (1 - lg) + sin * 0.140f, lb + cos * (-lb) + sin * -0.283f, 0, 0,
                    lr + cos * (-lr) + sin * (-(1 - lr)), lg + cos * (-lg) + sin * lg, lb + cos * (1 - lb) + sin * lb, 0, 0,
                    0, 0, 0, 1, 0}));
        }

        // Contrast is clamped to -100..100 and mapped to a scale of 0 to 2, and the offset keeps
        // mid-grey 128 fixed. For example, contrast 50 gives c = 1.5 and offset -64, so 128 stays
        // 128 and 200 becomes 236; contrast -100 turns every channel to 128.
        float c = Math.max(-100, Math.min(100, contrast)) / 100f + 1f;
        float offset = 128 * (1 - c);
        matrix.postConcat(new ColorMatrix(new float[] {
                c, 0, 0, 0, offset,
                0, c, 0, 0, offset,
                0, 0, c, 0, offset,
                0, 0, 0, 1, 0}));

        // Brightness is clamped, then turned into channel units and added to red, green and blue:
        // 50 adds 127.5 and -100 subtracts 255.
        float light = Math.max(-100, Math.min(100, brightness)) * 255f / 100f;
        matrix.postConcat(new ColorMatrix(new float[] {
                1, 0, 0, 0, light,
                0, 1, 0, 0, light,
                0, 0, 1, 0, light,
                0, 0, 0, 1, 0}));

        ColorMatrix saturate = new ColorMatrix();
        // Maps -100..100 to a factor of 0 to 2: -100 gives grey, 0 leaves the colour unchanged and
        // 100 doubles the saturation.
        saturate.setSaturation(Math.max(-100, Math.min(100, saturation)) / 100f + 1f);
        matrix.postConcat(saturate);
        return matrix;
    }
}
