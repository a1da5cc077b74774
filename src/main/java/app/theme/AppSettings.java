/*
 * Extends AppSession with the objects only the app definition needs, plus many alias getters that
 * return the same session objects under other names. Construction sets the project kind first and
 * then runs initDefaults, which creates a new books colour scheme, style registry and EPUB catalog
 * after the session's own defaults. The palette theme name, colour items and S/R tags serve
 * ThemeColors through ThemeTarget, while getStyle merges CSS rules from the app, a collection and
 * a book.
 */
package app.theme;

import app.builder.AppSession;
import app.builder.ProjectKind;
import app.colors.ColorList;
import app.colors.ColorScheme;
import app.css.CssRule;
import app.css.CssStyle;
import app.css.StyleList;
import app.css.StyleProperty;
import app.model2.Catalog;
import app.publication.Bible;
import app.publication.Publication;
import app.style.StyleRegistry;
import app.style.ThemeManager;
import style.StyleMap;

/**
 * The settings of the app definition: the session state of AppSession (config, styles, colours,
 * fonts) seen under the names its callers use, plus the books' colour scheme, the marker style
 * registry, the EPUB settings and the palette theme. The current colour theme (Normal, Dark, ...)
 * is the session's locale.
 */
public class AppSettings extends AppSession implements ThemeTarget {

    /**
     * These three are replaced on each run of initDefaults; styleMap is set only where it is
     * declared, and themeName only there and by setThemeName.
     */
    private ColorScheme booksColorScheme;
    private StyleRegistry styleRegistry;
    private final StyleMap styleMap = new StyleMap();
    private Catalog epubSettings;
    private String themeName = "";

    public AppSettings() {
        this(ProjectKind.SAB);
    }

    /**
     * setAppType runs before initDefaults, so getAppType already returns this kind while the
     * defaults are built.
     */
    public AppSettings(ProjectKind kind) {
        setAppType(kind);
        initDefaults();
    }

    @Override
    protected void initDefaults() {
        // The session defaults come first, and the three objects below are then created anew.
        super.initDefaults();
        booksColorScheme = new ColorScheme("books");
        styleRegistry = new StyleRegistry();
        epubSettings = new Catalog();
    }

    /** Smallest text size, from "text-size-min" (10 when unset). */
    @Override
    public int getMinZoom() {
        return getConfig().getInt("text-size-min", 10);
    }

    /** Largest text size, from "text-size-max" (60 when unset). */
    @Override
    public int getMaxZoom() {
        return getConfig().getInt("text-size-max", 60);
    }

    /** Adds the built-in colours for this app's kind and palette theme to the scheme. */
    @Override
    public void attachResources(ColorScheme colors) {
        ThemeColors.applyColors(this, colors);
    }

    // ----- ThemeTarget -----

    @Override
    public String getThemeName() {
        return themeName;
    }

    /**
     * Null is stored as "", so getThemeName never returns null.
     */
    public void setThemeName(String themeName) {
        this.themeName = themeName != null ? themeName : "";
    }

    /** "S" rows apply to every kind but RAB. */
    @Override
    public boolean appliesTagS() {
        // Together with appliesTagR, exactly one of the two holds for any kind.
        return getAppType() != ProjectKind.RAB;
    }

    /** "R" rows apply to RAB apps. */
    @Override
    public boolean appliesTagR() {
        return getAppType() == ProjectKind.RAB;
    }

    @Override
    public ColorList getColorItems() {
        return getItems();
    }

    // ----- names the callers use -----

    public Catalog getFeatures() {
        // getFeatures, getProperties and getOptions all return the one config catalog, so a change
        // made through one is seen through the others.
        return getConfig();
    }

    public Catalog getProperties() {
        return getConfig();
    }

    public Catalog getOptions() {
        return getConfig();
    }

    public Catalog getEpubSettings() {
        return epubSettings;
    }

    public void setValue(String key, String value) {
        putConfig(key, value);
    }

    public boolean getBoolean(String key) {
        return isEnabled(key);
    }

    public boolean isVerseSelectorAllowed() {
        return isEnabled("show-verse-selector");
    }

    public String getLanguageCode() {
        return getLanguage().getCode();
    }

    /**
     * getColors and getColorVariables both return the theme settings scheme, and getColorThemes
     * returns the same list as getColorItems.
     */
    public ColorScheme getColors() {
        return getThemeSettings();
    }

    public ColorScheme getColorVariables() {
        return getThemeSettings();
    }

    public ColorList getColorThemes() {
        return getItems();
    }

    /**
     * Kept apart from the theme settings scheme; getBookColors returns this same object.
     */
    public ColorScheme getBooksColorScheme() {
        return booksColorScheme;
    }

    public ColorScheme getBookColors() {
        return booksColorScheme;
    }

    /** A colour or colour name resolved through the colour scheme for the theme. */
    public String resolveColor(String color, String theme) {
        return resolveReference(color, theme);
    }

    public StyleList getStyleList() {
        return getStyleSheets();
    }

    public StyleRegistry getStyleRegistry() {
        return styleRegistry;
    }

    /** The marker styles as the search sees them (verse numbers, headings, comments). */
    public StyleMap getStyleMap() {
        return styleMap;
    }

    /** The font family of the body style. */
    public String getFontName() {
        return getStyleString("body", "font-family");
    }

    public boolean isFeatureEnabled(String key) {
        return isEnabled(key);
    }

    public boolean hasFeature(String key) {
        return getConfig().hasFeature(key);
    }

    /** The contents screens show the reference of a passage item ("show-references"). */
    public boolean hasReference() {
        return isEnabled("show-references");
    }

    /** The BackgroundColor of the colour scheme for the current colour theme; "" when unset. */
    public String getBackgroundColor() {
        return getThemeSettings().getColor("BackgroundColor", getColorTheme());
    }

    public String getStyleColor(String className, String propertyName) {
        return getStyleValue(className, propertyName);
    }

    public boolean isDarkTheme() {
        return ThemeManager.isDark(getColorTheme());
    }

    /**
     * The style of the selector as a book collection (and one of its books) shows it: a copy of
     * the app's style with the collection's own declarations over it, then the book's.
     */
    public CssStyle getStyle(String selector, Bible collection, Publication book) {
        // Starts from the app's style for the selector, or from an empty style of that name when
        // the app has none. The collection's rules and then the book's are laid over it, so a
        // property set at several levels takes the last one. For example, app color red,
        // collection blue and book green give green; with a null book the result is blue.
        CssStyle appStyle = getStyleSheets().find(selector);
        // Overlays write onto a new CssStyle object, not onto the one the app's style list holds.
        CssStyle style = appStyle != null ? new CssStyle(appStyle) : new CssStyle(selector);
        if (collection != null) {
            overlay(style, collection.getStyleInfo().getStyles().find(selector));
        }
        if (book != null) {
            overlay(style, book.getSettings().getStyles().find(selector));
        }
        return style;
    }

    public CssStyle getStyle(String selector, Bible collection) {
        return getStyle(selector, collection, null);
    }

    public CssStyle getStyleFor(String selector, Bible collection, Publication book) {
        return getStyle(selector, collection, book);
    }

    /**
     * Copies every property of the rule onto the style by name, replacing any value already there.
     * A null rule means that level has no such selector and changes nothing.
     */
    private static void overlay(CssStyle style, CssRule over) {
        if (over != null) {
            for (StyleProperty property : over.getProperties()) {
                style.setProperty(property.getName(), property.getValue());
            }
        }
    }
}
