/*
 * A caller builds this step by step and the panel then reads it. The setters turn the two sliders
 * on and store an int style, and each add call appends a row. The row lists are final and returned
 * directly without copying, so changes made through getFontOptions or getResourceOptions alter
 * this object. Rows keep the order in which they were added.
 */
package app.panel;

import java.util.ArrayList;
import java.util.List;

/**
 * What the text appearance panel offers: the sliders, a font row per book collection on show and
 * the resources rows.
 */
public class TextAppearanceOptions {
    /** A font row: the fonts a collection offers and the one in use. */
    public static class FontOption {
        public final String collectionId;
        public final String font;
        /**
         * The raw font list is stored as given, not copied.
         */
        public final List fonts;
        public final String color;

        /**
         * The constructor is package-private, so code outside the package makes rows only through
         * addFontOption.
         */
        FontOption(String collectionId, String font, List fonts, String color) {
            this.collectionId = collectionId;
            this.font = font;
            this.fonts = fonts;
            this.color = color;
        }
    }

    /**
     * Both sliders are off until set, and the style starts at 0.
     */
    private boolean fontSizeSlider;
    private boolean lineHeightSlider;
    private int style;
    private final List<FontOption> fontOptions = new ArrayList<>();
    private final List<ResourceOption> resourceOptions = new ArrayList<>();

    public void setFontSizeSlider(boolean fontSizeSlider) {
        this.fontSizeSlider = fontSizeSlider;
    }

    public boolean hasFontSizeSlider() {
        return fontSizeSlider;
    }

    public void setLineHeightSlider(boolean lineHeightSlider) {
        this.lineHeightSlider = lineHeightSlider;
    }

    public boolean hasLineHeightSlider() {
        return lineHeightSlider;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public int getStyle() {
        return style;
    }

    public void addFontOption(String collectionId, String font, List fonts, String color) {
        fontOptions.add(new FontOption(collectionId, font, fonts, color));
    }

    public List<FontOption> getFontOptions() {
        return fontOptions;
    }

    public void addResourceOption(ResourceOption option) {
        resourceOptions.add(option);
    }

    public List<ResourceOption> getResourceOptions() {
        return resourceOptions;
    }
}
