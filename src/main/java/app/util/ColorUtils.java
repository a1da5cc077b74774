/*
 * Turns style colour text into colour ints, drawables and RGB text, and judges how light a colour
 * is. Every parse goes through parseColor, which returns a default instead of letting bad text
 * reach Color.parseColor.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

/**
 * Colour helpers for style values ("#RRGGBB", "#AARRGGBB" or a colour name).
 */
public abstract class ColorUtils {

    /** The colour, or the default when the text is empty or not a colour. */
    public static int parseColor(String color, int defaultColor) {
        // isValidColor is checked first because Color.parseColor throws on text it cannot read;
        // the text is trimmed before parsing.
        return StringUtils.isValidColor(color) ? Color.parseColor(color.trim()) : defaultColor;
    }

    public static Drawable createDrawable(String color, int defaultColor) {
        return new ColorDrawable(parseColor(color, defaultColor));
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * True when the colour's perceived brightness (0.299 R + 0.587 G + 0.114 B, from 0 to 1) is
     * above the threshold, so dark text or icons go on it.
     */
    public static boolean isLight(int r, int g, int b, double threshold) {
        // For example, white 255,255,255 gives 1.0, while pure red 255,0,0 gives 0.299; with a
        // threshold of 0.5 red counts as dark.
        double brightness = (0.299 * r + 0.587 * g + 0.114 * b) / 255.0;
        return brightness > threshold;
    }

    /** The colour as a JavaScript array "[r, g, b]"; black when it is not a colour. */
    public static String toRgbArray(String color) {
        int value = parseColor(color, Color.BLACK);
        // Alpha is dropped: "#80FF0000" gives "[255, 0, 0]".
        return "[" + Color.red(value) + ", " + Color.green(value) + ", " + Color.blue(value) + "]";
    }
}
