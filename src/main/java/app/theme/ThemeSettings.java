/*
 * Holds the text settings of one level, plus a map of that level's own setting values. Each setter
 * for a text setting sets the changed flag. A caller can therefore tell whether anything was set
 * since the flag was last cleared with setChanged(false). setEnabled and setChanged leave the flag
 * as it is. A size or height of 0, or a null direction, language or style, means the level does
 * not set that value.
 */
package app.theme;

import app.css.StyleList;
import app.model2.TextDirection;
import util.NumeralSystem;

import java.util.HashMap;
import java.util.Map;

/**
 * The styles and text settings of a book collection or a book: its style sheet, text font, size,
 * line height, direction, language and keyboard, plus its own setting values. A level without a
 * text font of its own inherits the font of the level above. Each setter marks the settings
 * changed; the reader of the app definition clears the mark after loading.
 */
public class ThemeSettings {

    /**
     * The style sheet of this level, created once and filled through getStyles.
     */
    private final StyleList styles = new StyleList();
    /**
     * Setting values keyed by setting name, read by getString and has.
     */
    private final Map<String, String> values = new HashMap<>();
    /**
     * Empty means the level has no font of its own (see isInherited). It is never null, because
     * setTextFont stores null as empty.
     */
    private String fontFamily = "";
    private int textSize;
    private int lineHeight;
    private TextDirection textDirection;
    private String languageCode;
    private String keyboardId;
    private NumeralSystem numeralSystem;
    private VerseNumberStyle verseNumberStyle;
    private boolean enabled;
    private boolean changed;

    public StyleList getStyles() {
        return styles;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setTextFont(String fontFamily) {
        // A null font is stored as "", so it also counts as inherited rather than failing in
        // isInherited.
        this.fontFamily = fontFamily != null ? fontFamily : "";
        changed = true;
    }

    public boolean isInherited() {
        return fontFamily.isEmpty();
    }

    /** The relative text size of this level; 0 when the level does not set one. */
    public int getTextSize() {
        return textSize;
    }

    /** The line height (%) of this level; 0 when the level does not set one. */
    public int getLineHeight() {
        return lineHeight;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public VerseNumberStyle getVerseNumberStyle() {
        return verseNumberStyle;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        changed = true;
    }

    public void setLineHeight(int lineHeight) {
        this.lineHeight = lineHeight;
        changed = true;
    }

    public void setTextDirection(TextDirection textDirection) {
        this.textDirection = textDirection;
        changed = true;
    }

    public TextDirection getTextDirection() {
        return textDirection;
    }

    /**
     * Gives false when no direction is set (null) as well as for left-to-right.
     */
    public boolean isRightToLeft() {
        return textDirection == TextDirection.RIGHT_TO_LEFT;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
        changed = true;
    }

    public void setKeyboardId(String keyboardId) {
        this.keyboardId = keyboardId;
        changed = true;
    }

    public void setNumeralSystem(NumeralSystem numeralSystem) {
        this.numeralSystem = numeralSystem;
        changed = true;
    }

    public void setVerseNumberStyle(VerseNumberStyle verseNumberStyle) {
        this.verseNumberStyle = verseNumberStyle;
        changed = true;
    }

    /** The setting value of this level, or null when the level does not set it. */
    public String getString(String key) {
        return values.get(key);
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        // Unlike the text setters, this does not mark the settings changed.
        this.enabled = enabled;
    }

    public void setChanged(boolean changed) {
        this.changed = changed;
    }
}
