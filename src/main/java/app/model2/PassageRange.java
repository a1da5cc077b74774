/*
 * Holds the settings for drawing text over an image. These cover where the text area sits, how the
 * text is sized, coloured and shadowed, which words are highlighted, how the reference is styled,
 * which image is used and four image adjustments. Percent values become pixels by scaling against
 * the stored image height, the width, or a size passed in. For that reason setWidth and setHeight
 * must be called before the pixel getters give useful numbers. copyFrom duplicates one instance
 * into another. The two word maps share their keys, and the word setters keep them in step.
 */
package app.model2;

import java.util.LinkedHashMap;
import java.util.Map;

import app.util.StringUtils;

public class PassageRange {
    private String title;
    /**
     * hasLineCount treats 0 or any negative value as not set.
     */
    private int lineCount = 0;
    /**
     * 10 percent by default; setMargins writes it as left times 100.
     */
    private float marginX = 10.0f;
    private float marginY = 10.0f;
    /**
     * Applies only to marginY; marginX has no unit field and is returned as stored.
     */
    private SizeUnit marginUnit = SizeUnit.PERCENT;
    /**
     * Read and written through the aliases as the vertical alignment.
     */
    private VerticalAlignment backgroundType = VerticalAlignment.NONE;
    /**
     * Text-area width in percent; 80 equals the 0.8 width of defaultMargins after setMargins
     * scales it by 100.
     */
    private float strokeWidth = 80.0f;
    /**
     * Text-area height in percent. It starts at 0 with boundsSet false, and setMargins,
     * setFontSize and resetBounds change the two together.
     */
    private float fontSize;
    private boolean boundsSet;
    /**
     * Line spacing, measured in shadowUnit; at 0, getShadowOffsetPx returns 0 whichever unit is
     * set.
     */
    private int shadowOffset = 0;
    private SizeUnit shadowUnit = SizeUnit.PERCENT;
    private TextAlignment alignment = TextAlignment.CENTER;
    private boolean bold = false;
    private boolean italic = false;
    private boolean underline = false;
    private String textColor = "#FFFFFF";
    private int opacity = 100;
    /**
     * Text size, 7 percent of the image height by default; getFontSource turns it into pixels.
     */
    private float radius = 7.0f;
    private SizeUnit radiusUnit = SizeUnit.PERCENT;
    private float spacing = 0.0f;
    private ShadowEffect shadowStyle = ShadowEffect.GLOW;
    private float glowSize = 0.15f;
    /**
     * Together with glowOpacity, supplies the colour and opacity that setLine gives a newly marked
     * word.
     */
    private String shadowColor = "#FFC107";
    private int glowOpacity = 100;
    /**
     * Maps word index to colour string in insertion order; lineOpacities holds the same keys
     * mapped to Integer opacities.
     */
    private Map lineTexts = new LinkedHashMap();
    private Map lineOpacities = new LinkedHashMap();
    /**
     * Read through the aliases as whether the text size may be reduced to fit.
     */
    private boolean autoSize = true;
    private int quality = 75;
    private boolean outline = false;
    private boolean strikeout = false;
    /**
     * Read as brightness, contrast, saturation and blur; hasPadding is false only when all four
     * are 0.
     */
    private int padTop = 0;
    private int padBottom = 0;
    private int padLeft = 0;
    private int padRight = 0;
    /**
     * Image size in pixels, 0 until set; the percent-to-pixel helpers scale against these.
     */
    private int width;
    private int height;
    private String fontPath;
    /**
     * Where fontPath is looked up; ASSETS by default, and set together with the path by
     * setFontSource.
     */
    private ImageSource fontSource = ImageSource.ASSETS;
    private String backgroundPath = null;

    /**
     * All defaults come from the field initialisers; width, height and fontSize start at 0, and
     * title and fontPath start as null.
     */
    public PassageRange() {
    }

    /**
     * Absolute tolerance of 0.0005: 0.1003 and 0.1 differ by 0.0003 and match, while 0.101 and 0.1
     * do not.
     */
    private static boolean nearlyEqual(float a, float b) {
        return Math.abs(a - b) < 5.0E-4f;
    }

    /**
     * Null returns false; otherwise each of the four fields must be within nearlyEqual's tolerance
     * of defaultMargins.
     */
    public static boolean isDefaultMargins(NormalizedRect normalizedRect) {
        if (normalizedRect == null) {
            return false;
        }
        NormalizedRect defaults = defaultMargins();
        return nearlyEqual(normalizedRect.left, defaults.left) && nearlyEqual(normalizedRect.top, defaults.top) && nearlyEqual(normalizedRect.width, defaults.width) && nearlyEqual(normalizedRect.height, defaults.height);
    }

    /**
     * Returns a new rectangle on each call, so a caller may change the result without affecting
     * later calls.
     */
    public static NormalizedRect defaultMargins() {
        return new NormalizedRect(0.1f, 0.1f, 0.8f, 0.8f);
    }

    private String toHexColor(int color) {
        // The mask keeps the low 24 bits and drops the top byte, then pads to six hex digits:
        // 0xFF00FF00 gives "#00FF00" and 0x0000FF gives "#0000FF".
        return String.format("#%06X", Integer.valueOf(color & 16777215));
    }

    /**
     * Copies all fields of the source, which must not be null. Afterwards the two objects share
     * only strings and enum values, since the maps are new.
     */
    public void copyFrom(PassageRange passageRange) {
        this.marginX = passageRange.getMarginX();
        this.marginY = passageRange.getMarginY();
        this.marginUnit = passageRange.getMarginUnit();
        this.backgroundType = passageRange.getBackgroundType();
        this.strokeWidth = passageRange.getStrokeWidth();
        this.fontSize = passageRange.getFontSize();
        this.boundsSet = passageRange.isBoundsSet();
        this.shadowOffset = passageRange.getShadowOffset();
        this.shadowUnit = passageRange.getShadowUnit();
        this.lineCount = passageRange.getLineCount();
        this.alignment = passageRange.getAlignment();
        this.italic = passageRange.isItalic();
        this.underline = passageRange.isUnderline();
        this.textColor = passageRange.getTextColor();
        this.opacity = passageRange.getOpacity();
        this.title = passageRange.getTitle();
        this.radius = passageRange.getShadowRadius();
        this.radiusUnit = passageRange.getRadiusUnit();
        this.bold = passageRange.isBold();
        this.spacing = passageRange.getSpacing();
        this.shadowStyle = passageRange.getShadowStyle();
        this.glowSize = passageRange.getGlowSize();
        this.shadowColor = passageRange.getShadowColor();
        this.glowOpacity = passageRange.getGlowOpacity();
        // The new maps keep the source's key order but let each object change its highlights
        // without touching the other's.
        this.lineTexts = new LinkedHashMap(passageRange.getLineTexts());
        this.lineOpacities = new LinkedHashMap(passageRange.getLineOpacities());
        this.autoSize = passageRange.isAutoSize();
        this.quality = passageRange.getQuality();
        this.outline = passageRange.isOutline();
        this.strikeout = passageRange.isStrikeout();
        this.width = passageRange.getWidth();
        this.height = passageRange.getHeight();
        this.fontPath = passageRange.getFontPath();
        this.padTop = passageRange.getPadTop();
        this.padBottom = passageRange.getPadBottom();
        this.padLeft = passageRange.getPadLeft();
        this.padRight = passageRange.getPadRight();
        this.fontSource = passageRange.getFontSource2();
        this.backgroundPath = passageRange.getBackgroundPath();
    }

    public float getGlowSize() {
        return this.glowSize;
    }

    public void setAutoSize(boolean autoSize) {
        this.autoSize = autoSize;
    }

    public TextAlignment getAlignment() {
        return this.alignment;
    }

    public void setStrikeout(boolean strikeout) {
        this.strikeout = strikeout;
    }

    public float getFontSize() {
        return this.fontSize;
    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Text-area height converted with toPixelsHeight: 80 percent of a 1000 px image gives 800, and
     * the result is 0 while the height is unset.
     */
    public int getFontSizePx() {
        return toPixelsHeight(this.fontSize);
    }

    public void setShadowStyle(ShadowEffect shadowEffect) {
        this.shadowStyle = shadowEffect;
    }

    public String getTextColor() {
        return this.textColor;
    }

    public void setGlowSize(float glowSize) {
        this.glowSize = glowSize;
    }

    public String getTitle() {
        return this.title;
    }

    public void setAlignment(TextAlignment textAlignment) {
        this.alignment = textAlignment;
    }

    public int getOpacity() {
        return this.opacity;
    }

    /**
     * Converts a 0 to 1 rectangle to percentages (left 0.25 becomes marginX 25) and forces
     * marginUnit to PERCENT, replacing any earlier pixel unit for y. A null rectangle changes
     * nothing, boundsSet included.
     */
    public void setMargins(NormalizedRect normalizedRect) {
        if (normalizedRect != null) {
            setMarginX(normalizedRect.left * 100.0f);
            setMarginUnitAndY(SizeUnit.PERCENT, normalizedRect.top * 100.0f);
            setStrokeWidth(normalizedRect.width * 100.0f);
            this.fontSize = normalizedRect.height * 100.0f;
            this.boundsSet = true;
        }
    }

    public float getShadowRadius() {
        return this.radius;
    }

    /**
     * Any height, even 0, marks the bounds as set; resetBounds is what clears the flag.
     */
    public void setFontSize(float fontSize) {
        this.fontSize = fontSize;
        this.boundsSet = true;
    }

    /**
     * Text size in pixels from radius and radiusUnit. PIXELS truncates the value, PERCENT scales
     * by image height (7 percent of 1000 px gives 70), and any other unit gives 0. Math.max then
     * lifts any result below 1 to 1.
     */
    public int getFontSource() {
        int pixels;
        switch (getRadiusUnit()) {
            case PIXELS:
                pixels = (int) this.radius;
                break;
            case PERCENT:
                pixels = toPixelsHeight(this.radius);
                break;
            default:
                pixels = 0;
                break;
        }
        return Math.max(1, pixels);
    }

    /**
     * Stored as a six-digit hex string through toHexColor, so the top byte of the int is lost.
     */
    public void setTextColorInt(int color) {
        this.textColor = toHexColor(color);
    }

    public SizeUnit getRadiusUnit() {
        return this.radiusUnit;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public float getStrokeWidth() {
        return this.strokeWidth;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public VerticalAlignment getBackgroundType() {
        return this.backgroundType;
    }

    public void setOpacity(int opacity) {
        this.opacity = opacity;
    }

    public float getMarginX() {
        return this.marginX;
    }

    /**
     * Unit and size change together, so getFontSource reads the size in the unit it was given in.
     */
    public void setRadius(SizeUnit sizeUnit, float radius) {
        this.radiusUnit = sizeUnit;
        this.radius = radius;
    }

    public float getMarginY() {
        return this.marginY;
    }

    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    /**
     * No lower bound here, unlike the text size: 10 percent of an unset height gives 0, as does
     * any unit other than PIXELS or PERCENT.
     */
    public int getMarginYPx() {
        switch (getMarginUnit()) {
            case PIXELS:
                return (int) this.marginY;
            case PERCENT:
                return toPixelsHeight(this.marginY);
            default:
                return 0;
        }
    }

    public void setBackgroundType(VerticalAlignment verticalAlignment) {
        this.backgroundType = verticalAlignment;
    }

    public SizeUnit getMarginUnit() {
        return this.marginUnit;
    }

    public void setMarginX(float marginX) {
        this.marginX = marginX;
    }

    public boolean hasBackgroundPath() {
        return StringUtils.isNotEmpty(this.backgroundPath);
    }

    /**
     * Unit and value change together, so getMarginYPx reads y in the unit it was given in.
     */
    public void setMarginUnitAndY(SizeUnit sizeUnit, float marginY) {
        this.marginUnit = sizeUnit;
        this.marginY = marginY;
    }

    public boolean hasLineTexts() {
        return !this.lineTexts.isEmpty();
    }

    /**
     * The cast truncates toward zero: 12.5 percent of 100 px is 12.5 and gives 12.
     */
    public int toPixelsWidth(float percent) {
        return (int) ((this.width * percent) / 100.0f);
    }

    public boolean hasFontPath() {
        return StringUtils.isNotEmpty(this.fontPath);
    }

    /**
     * Truncates the same way, against height: 7 percent of 1000 px gives 70, and the result is 0
     * while the height is 0.
     */
    public int toPixelsHeight(float percent) {
        return (int) ((this.height * percent) / 100.0f);
    }

    public boolean hasLineCount() {
        return this.lineCount > 0;
    }

    /**
     * Divides as double: 250 px of a 1000 px image gives 25.0, and a height of 0 yields Infinity
     * or NaN instead of throwing.
     */
    public float toPercentHeight(int pixels) {
        return (float) ((pixels * 100.0d) / getHeight());
    }

    public boolean isBoundsSet() {
        return this.boundsSet;
    }

    /**
     * Any nonzero value, negative included, counts as padding.
     */
    public boolean hasPadding() {
        return (this.padTop == 0 && this.padBottom == 0 && this.padLeft == 0 && this.padRight == 0) ? false : true;
    }

    public boolean isItalic() {
        return this.italic;
    }

    public boolean isUnderline() {
        return this.underline;
    }

    /**
     * Clears the area height and the flag together; marginX, marginY and strokeWidth keep their
     * values.
     */
    public void resetBounds() {
        this.fontSize = 0.0f;
        this.boundsSet = false;
    }

    public boolean isBold() {
        return this.bold;
    }

    public boolean isOutline() {
        return this.outline;
    }

    public boolean isAutoSize() {
        return this.autoSize;
    }

    public String getBackgroundPath() {
        return this.backgroundPath;
    }

    public boolean isStrikeout() {
        return this.strikeout;
    }

    public void setBackgroundPath(String backgroundPath) {
        this.backgroundPath = backgroundPath;
    }

    public String getShadowColor() {
        return this.shadowColor;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public int getGlowOpacity() {
        return this.glowOpacity;
    }

    public void setShadowColorInt(int color) {
        this.shadowColor = toHexColor(color);
    }

    public void setShadowColor(String shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setGlowOpacity(int glowOpacity) {
        this.glowOpacity = glowOpacity;
    }

    /**
     * Null for a word that has no highlight colour.
     */
    public String getLineText(int word) {
        return (String) this.lineTexts.get(Integer.valueOf(word));
    }

    /**
     * Returns the live map, not a copy; writing to it directly skips the pairing with
     * lineOpacities that setLineEntry keeps.
     */
    public Map getLineTexts() {
        return this.lineTexts;
    }

    /**
     * Uses the current highlight colour and opacity; when that colour is empty, the word is
     * removed from both maps instead.
     */
    public void setLine(int word) {
        setLineEntry(word, getShadowColor(), getGlowOpacity());
    }

    public Map getLineOpacities() {
        return this.lineOpacities;
    }

    /**
     * A word without a stored opacity reports 100.
     */
    public int getLineOpacity(int word) {
        return this.lineOpacities.containsKey(Integer.valueOf(word)) ? ((Integer) this.lineOpacities.get(Integer.valueOf(word))).intValue() : 100;
    }

    /**
     * Keeps the word's existing opacity, or 100 for a new word.
     */
    public void setLineText(int word, String color) {
        setLineEntry(word, color, getLineOpacity(word));
    }

    public int getPadRight() {
        return this.padRight;
    }

    /**
     * Null or empty color removes the word from both maps. The two maps gain and lose keys together
     * here.
     */
    public void setLineEntry(int word, String color, int opacity) {
        if (StringUtils.isEmpty(color)) {
            this.lineTexts.remove(Integer.valueOf(word));
            this.lineOpacities.remove(Integer.valueOf(word));
        } else {
            this.lineTexts.put(Integer.valueOf(word), color);
            // The opacity is stored as given, with no range check.
            this.lineOpacities.put(Integer.valueOf(word), Integer.valueOf(opacity));
        }
    }

    public int getPadTop() {
        return this.padTop;
    }

    /**
     * Ignored for words without a color, so lineOpacities never gains a key that lineTexts lacks.
     */
    public void setLineOpacityFor(int word, int opacity) {
        if (this.lineTexts.containsKey(Integer.valueOf(word))) {
            this.lineOpacities.put(Integer.valueOf(word), Integer.valueOf(opacity));
        }
    }

    public int getPadBottom() {
        return this.padBottom;
    }

    public void setPadRight(int padRight) {
        this.padRight = padRight;
    }

    public ImageSource getFontSource2() {
        return this.fontSource;
    }

    public void setPadTop(int padTop) {
        this.padTop = padTop;
    }

    public String getFontPath() {
        return this.fontPath;
    }

    public void setPadBottom(int padBottom) {
        this.padBottom = padBottom;
    }

    public int getHeight() {
        return this.height;
    }

    /**
     * Sets the image source and filename together; hasFontPath checks only the filename.
     */
    public void setFontSource(ImageSource imageSource, String fontPath) {
        this.fontSource = imageSource;
        this.fontPath = fontPath;
    }

    public int getPadLeft() {
        return this.padLeft;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getWidth() {
        return this.width;
    }

    public void setPadLeft(int padLeft) {
        this.padLeft = padLeft;
    }

    public float getSpacing() {
        return this.spacing;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getShadowOffset() {
        return this.shadowOffset;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    /**
     * Scales against the size passed in, not the image. PERCENT with size 48 and offset 10 gives
     * 480 / 100 = 4 by integer division; units other than PIXELS and PERCENT give 0.
     */
    public int getShadowOffsetPx(int size) {
        switch (getShadowUnit()) {
            case PIXELS:
                return getShadowOffset();
            case PERCENT:
                return (size * getShadowOffset()) / 100;
            default:
                return 0;
        }
    }

    public void setSpacing(float spacing) {
        this.spacing = spacing;
    }

    public SizeUnit getShadowUnit() {
        return this.shadowUnit;
    }

    /**
     * Unit and value change together, so getShadowOffsetPx reads the offset in the unit it was
     * given in.
     */
    public void setShadowOffset(SizeUnit sizeUnit, int shadowOffset) {
        this.shadowUnit = sizeUnit;
        this.shadowOffset = shadowOffset;
    }

    public int getLineCount() {
        return this.lineCount;
    }

    public void setLineCount(int lineCount) {
        this.lineCount = lineCount;
    }

    public int getQuality() {
        return this.quality;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public ShadowEffect getShadowStyle() {
        return this.shadowStyle;
    }

    public void setOutline(boolean outline) {
        this.outline = outline;
    }

    /*
     * The names the text-on-image screen reads and writes the settings by. Each stands for a
     * member above: x and y are the margins, the text area is the bounds, line spacing is the
     * shadow offset, text size is the radius, the image is the font path and source, the font
     * family is the title, and the four image adjustments are the paddings.
     */

    /**
     * True for null or for a rectangle without width or height.
     */
    public static boolean isEmpty(NormalizedRect normalizedRect) {
        return normalizedRect == null || normalizedRect.width <= 0.0f || normalizedRect.height <= 0.0f;
    }

    public float getX() {
        return getMarginX();
    }

    public void setX(float x) {
        setMarginX(x);
    }

    public float getY() {
        return getMarginY();
    }

    public SizeUnit getYUnit() {
        return getMarginUnit();
    }

    public int getYPx() {
        return getMarginYPx();
    }

    public void setY(SizeUnit sizeUnit, float y) {
        setMarginUnitAndY(sizeUnit, y);
    }

    public VerticalAlignment getVerticalAlignment() {
        return getBackgroundType();
    }

    public void setVerticalAlignment(VerticalAlignment verticalAlignment) {
        setBackgroundType(verticalAlignment);
    }

    public float getTextWidth() {
        return getStrokeWidth();
    }

    public void setTextWidth(float textWidth) {
        setStrokeWidth(textWidth);
    }

    public boolean hasTextArea() {
        return isBoundsSet();
    }

    /**
     * A null rectangle leaves the current area in place; clearTextArea is the way to remove it.
     */
    public void setTextArea(NormalizedRect normalizedRect) {
        setMargins(normalizedRect);
    }

    public void clearTextArea() {
        resetBounds();
    }

    public float getTextAreaHeight() {
        return getFontSize();
    }

    public void setTextAreaHeight(float textAreaHeight) {
        setFontSize(textAreaHeight);
    }

    public int getTextAreaHeightPx() {
        return getFontSizePx();
    }

    public TextAlignment getTextAlignment() {
        return getAlignment();
    }

    public void setTextAlignment(TextAlignment textAlignment) {
        setAlignment(textAlignment);
    }

    public int getLineSpacing() {
        return getShadowOffset();
    }

    public SizeUnit getLineSpacingUnit() {
        return getShadowUnit();
    }

    public void setLineSpacing(SizeUnit sizeUnit, int lineSpacing) {
        setShadowOffset(sizeUnit, lineSpacing);
    }

    public int getTextOpacity() {
        return getOpacity();
    }

    public void setTextOpacity(int opacity) {
        setOpacity(opacity);
    }

    public void setTextColorRgb(int color) {
        setTextColorInt(color);
    }

    public float getTextSize() {
        return getShadowRadius();
    }

    public SizeUnit getTextSizeUnit() {
        return getRadiusUnit();
    }

    public void setTextSize(SizeUnit sizeUnit, float textSize) {
        setRadius(sizeUnit, textSize);
    }

    /**
     * At least 1 px through getFontSource, even while the image height is still 0.
     */
    public int getTextSizePx() {
        return getFontSource();
    }

    public boolean isReduceTextSizeToFit() {
        return isAutoSize();
    }

    public void setReduceTextSizeToFit(boolean reduce) {
        setAutoSize(reduce);
    }

    public float getLetterSpacing() {
        return getSpacing();
    }

    public void setLetterSpacing(float letterSpacing) {
        setSpacing(letterSpacing);
    }

    public ShadowEffect getShadowEffect() {
        return getShadowStyle();
    }

    public void setShadowEffect(ShadowEffect shadowEffect) {
        setShadowStyle(shadowEffect);
    }

    public float getShadowSize() {
        return getGlowSize();
    }

    public void setShadowSize(float shadowSize) {
        setGlowSize(shadowSize);
    }

    public String getHighlightWordsColor() {
        return getShadowColor();
    }

    public void setHighlightWordsColor(String color) {
        setShadowColor(color);
    }

    public void setHighlightWordsColorRgb(int color) {
        setShadowColorInt(color);
    }

    public int getHighlightWordsOpacity() {
        return getGlowOpacity();
    }

    public void setHighlightWordsOpacity(int opacity) {
        setGlowOpacity(opacity);
    }

    public Map getHighlightedWordColors() {
        return getLineTexts();
    }

    /**
     * The live lineOpacities map, not a copy.
     */
    public Map getHighlightedWordOpacities() {
        return getLineOpacities();
    }

    public String getHighlightedWordColor(int word) {
        return getLineText(word);
    }

    public void setHighlightedWordColor(int word, String color) {
        setLineText(word, color);
    }

    public void setHighlightedWord(int word, String color, int opacity) {
        setLineEntry(word, color, opacity);
    }

    public void setHighlightedWordOpacity(int word, int opacity) {
        setLineOpacityFor(word, opacity);
    }

    /**
     * Marks the word with the current highlight colour and opacity.
     */
    public void setSelectedWord(int word) {
        setLine(word);
    }

    public boolean isReferenceDisplayed() {
        return isUnderline();
    }

    public void setReferenceDisplayed(boolean displayed) {
        setUnderline(displayed);
    }

    public boolean isReferenceBold() {
        return isOutline();
    }

    public void setReferenceBold(boolean bold) {
        setOutline(bold);
    }

    public boolean isReferenceItalic() {
        return isStrikeout();
    }

    public void setReferenceItalic(boolean italic) {
        setStrikeout(italic);
    }

    /** The reference text size in percent of the text size. */
    public int getReferenceTextSize() {
        return getQuality();
    }

    public void setReferenceTextSize(int textSize) {
        setQuality(textSize);
    }

    public String getImageFilename() {
        return getFontPath();
    }

    public ImageSource getImageLocation() {
        return getFontSource2();
    }

    public void setImage(ImageSource imageSource, String filename) {
        setFontSource(imageSource, filename);
    }

    /**
     * True when the filename is non-empty, whatever the image location.
     */
    public boolean hasImage() {
        return hasFontPath();
    }

    public int getImageWidth() {
        return getWidth();
    }

    public void setImageWidth(int width) {
        setWidth(width);
    }

    public int getImageHeight() {
        return getHeight();
    }

    public void setImageHeight(int height) {
        setHeight(height);
    }

    public int getBrightness() {
        return getPadTop();
    }

    public void setBrightness(int brightness) {
        setPadTop(brightness);
    }

    public int getContrast() {
        return getPadBottom();
    }

    public void setContrast(int contrast) {
        setPadBottom(contrast);
    }

    public int getSaturation() {
        return getPadLeft();
    }

    public void setSaturation(int saturation) {
        setPadLeft(saturation);
    }

    public int getBlur() {
        return getPadRight();
    }

    public void setBlur(int blur) {
        setPadRight(blur);
    }

    /**
     * True when brightness, contrast, saturation or blur is not 0.
     */
    public boolean hasImageAdjustments() {
        return hasPadding();
    }

    public String getFontFamily() {
        return getTitle();
    }

    public void setFontFamily(String fontFamily) {
        setTitle(fontFamily);
    }

    /**
     * Alias of getLineCount; the value is written with setLineCount and is 0 by default.
     */
    public int getMaxLines() {
        return getLineCount();
    }
}
