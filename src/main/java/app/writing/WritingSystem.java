/*
 * Holds the settings of one writing system, keyed by a fixed code. Defaults stand until changed:
 * enabled, visible, toast-capable, left-to-right, 100 percent font size, the DEFAULT sort method,
 * and empty font, alphabet and character strings. The has* helpers treat null and empty strings
 * alike and test whether the names, abbreviations and features hold entries. The SortMethod,
 * LocaleEntry and Catalog objects are created once and handed out directly, so callers change them
 * in place.
 */
package app.writing;

import java.util.EnumSet;

import app.model2.Catalog;
import app.model2.LocaleEntry;
import app.model2.TextDirection;
import app.util.StringUtils;

/**
 * A language and script the app shows text in: its code, names, font, direction, keyboard, sort
 * order and own settings.
 */
public class WritingSystem {
    private final String code;
    private String name;
    /**
     * Starts empty; setScriptType replaces the whole set with one type instead of adding to it.
     */
    private EnumSet<ScriptType> scriptTypes = EnumSet.noneOf(ScriptType.class);
    private boolean enabled = true;
    private boolean visible = true;
    private boolean toastSupported = true;
    private final LocaleEntry displayNames = new LocaleEntry();
    private final LocaleEntry abbreviations = new LocaleEntry();
    private String fontFamily = "";
    /**
     * A percentage of the text size: 100 keeps it, and 150 makes this script's text half as large
     * again.
     */
    private int fontRelativeSize = 100;
    private TextDirection textDirection = TextDirection.LEFT_TO_RIGHT;
    /**
     * keyboardId and reversalFilename start null while the other strings start empty; their has*
     * checks treat both the same.
     */
    private String keyboardId;
    private final SortMethod sortMethod = new SortMethod();
    private String ignoreChars = "";
    private String alphabet = "";
    private String inputButtons = "";
    private String reversalFilename;
    private final Catalog features = new Catalog();

    public WritingSystem(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public EnumSet<ScriptType> getScriptTypes() {
        return this.scriptTypes;
    }

    public boolean hasScriptTypes() {
        return !this.scriptTypes.isEmpty();
    }

    public void setScriptType(ScriptType scriptType) {
        this.scriptTypes = EnumSet.of(scriptType);
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /** Whether the language is offered in the interface language setting. */
    public boolean isVisible() {
        return this.visible;
    }

    /** Whether short messages in this script can be shown as an Android toast. */
    public boolean isToastSupported() {
        return this.toastSupported;
    }

    public LocaleEntry getDisplayNames() {
        return this.displayNames;
    }

    public boolean hasDisplayNames() {
        return !this.displayNames.isEmpty();
    }

    public LocaleEntry getAbbreviations() {
        return this.abbreviations;
    }

    public boolean hasAbbreviations() {
        return !this.abbreviations.isEmpty();
    }

    public String getFontFamily() {
        return this.fontFamily;
    }

    /** The font size relative to the text size, in percent. */
    public int getFontRelativeSize() {
        return this.fontRelativeSize;
    }

    public TextDirection getTextDirection() {
        return this.textDirection;
    }

    public String getKeyboardId() {
        return this.keyboardId;
    }

    public boolean hasKeyboardId() {
        return StringUtils.isNotEmpty(this.keyboardId);
    }

    public SortMethod getSortMethod() {
        return this.sortMethod;
    }

    public boolean hasDefaultSortMethod() {
        // True while the SortMethod keeps its starting DEFAULT type.
        return this.sortMethod.getType() == SortMethod.Type.DEFAULT;
    }

    public String getIgnoreChars() {
        return this.ignoreChars;
    }

    public String getAlphabet() {
        return this.alphabet;
    }

    public String getInputButtons() {
        return this.inputButtons;
    }

    public String getReversalFilename() {
        return this.reversalFilename;
    }

    public boolean hasReversalFilename() {
        return StringUtils.isNotEmpty(this.reversalFilename);
    }

    public Catalog getFeatures() {
        return this.features;
    }

    public boolean hasFeatures() {
        // A Catalog with no entries counts as no features.
        return !this.features.isEmpty();
    }
}
