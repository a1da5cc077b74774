/*
 * Holds the state of one app session: feature configuration, colour items and theme settings,
 * style sheets, fonts, navigation groups, notes, tracks and images, plus font size and zoom.
 * initDefaults replaces most collection fields with new objects and sets the starting sizes, and
 * reset calls it again. Feature flags and string options live in the Catalog from getConfig, while
 * per-user booleans go to the two SettingsStore objects. Style lookups find a rule in the style
 * sheets and pass its value to resolveReference, which follows colour names through the
 * ColorScheme for the current locale. Subclasses supply the zoom limits and attachResources.
 */
package app.builder;

import app.model2.AssetCollection;
import app.model2.AssetList;
import app.model2.BookmarkList;
import app.model2.ButtonSet;
import app.model2.Catalog;
import app.model2.DataSet;
import app.model2.Feature;
import app.model2.Highlights;
import app.model2.ImageFiles;
import app.model2.ImageSet;
import app.model2.ImageTypeList;
import app.model2.LayoutDirection;
import app.model2.LocaleBundle;
import app.model2.Navigation;
import app.model2.NavigationGroup;
import app.model2.SettingsStore;
import app.model2.StringTable;
import app.model2.TableOfContents;
import app.model2.TextChangeList;
import app.model2.TrackingConfig;
import app.model2.UpdatePolicy;

import app.colors.ColorItem;
import app.colors.ColorList;
import app.colors.ColorScheme;
import app.colors.ColorSetting;
import theme.LocaleUtils;

import app.storage.StorageLocation;

import util.Platform;
import util.ResourceUtils;
import app.util.StringUtils;

import app.writing.ScriptType;
import app.writing.WritingSystem;

import menus.MenuSet;

import fonts.FontFaceList;

import app.annotation.AnnotationList;
import rightPanel.NoteList;

import app.css.CssRule;
import app.css.CssStyle;
import app.css.StyleList;

import app.theme.LayoutList;
import app.theme.TabList;

import tracks.TrackList;

import java.util.Iterator;

public abstract class AppSession {
   /**
    * Name of the current colour item; it starts at ColorItem.DEFAULT_NAME, selectDefault may
    * replace it with an enabled item's name, and initDefaults leaves it alone.
    */
   private String locale = ColorItem.DEFAULT_NAME;
   /**
    * The user's chosen interface language code; when it is empty, getLanguage falls back to the
    * language in preferences.
    */
   private String language;

   private ColorScheme themeSettings;
   private ColorList items;
   private SettingsStore localSettings;
   private SettingsStore settings;
   private BookmarkList bookmarks;
   private MenuSet menus;
   private TextChangeList extras;
   private StringTable stringTable;
   private LocaleBundle preferences;
   private Highlights highlights;
   private DataSet dataSet;
   private TableOfContents tableOfContents;
   private Navigation navigation;
   /**
    * Final and not touched by initDefaults, so these entries survive reset, as do accessConfig and
    * security below.
    */
   private final app.navigation.NavigationEntries navigationEntries = new app.navigation.NavigationEntries();
   private AnnotationList annotations;
   private NoteList notes;
   private StyleList styleSheets;
   private FontFaceList favorites;
   private TrackList audioTracks;
   private TrackList history;
   private ImageSet images;
   private TrackingConfig bookDefaults;

   private FontFaceList fonts;

   private int fontSize;
   private int zoom;
   private int spacing;

   private Catalog config;
   private ButtonSet buttons;
   private ImageTypeList imageTypes;
   
   private long lastModified = 0;

   private ProjectKind appType;

   private AssetCollection assets;
   private TabList tabs;
   private TextChangeList syncChanges;
   private LayoutList layoutSettings;
   private final config.AppConfig accessConfig = new config.AppConfig();
   private final app.access.SecuritySettings security = new app.access.SecuritySettings();
   private UserConfig userConfig;
   
   /**
    * Must run before most getters, since fields such as assets, config and items stay null until
    * it does; dataSet and extras are set to null here and their getters create them on first use.
    */
   protected void initDefaults() {      
      themeSettings = new ColorScheme("main");
      items = new ColorList();
      
      language = "";
      highlights = new Highlights();
      menus = new MenuSet();
      fonts = new FontFaceList();
      favorites = new FontFaceList();
      annotations = new AnnotationList();
      notes = new NoteList();
      audioTracks = new TrackList();
      history = new TrackList();

      // Assigned directly, bypassing the clamping in setFontSize and setZoom, so 17 can lie
      // outside the subclass's zoom limits until a setter runs.
      fontSize = 17;
      zoom = 17;
      spacing = 120;
      
      config = new Catalog();
      buttons = new ButtonSet();
      
      // Ten built-in image type names; getIllustration looks up the illustration entry among them.
      imageTypes = new ImageTypeList();
      imageTypes.add("launcher");
      imageTypes.add("notification");
      imageTypes.add("splash");
      imageTypes.add("ios-launcher");
      imageTypes.add("ios-splash");
      imageTypes.add("illustration");
      imageTypes.add("border");
      imageTypes.add("drawer");
      imageTypes.add("background");
      imageTypes.add("watermark");
      
      dataSet = null;
      bookmarks = new BookmarkList();
      navigation = new Navigation();
      bookDefaults = new TrackingConfig();
      stringTable = new StringTable();
      images = new ImageSet();
      extras = null;
      styleSheets = new StyleList();
      tableOfContents = new TableOfContents();
      preferences = new LocaleBundle();
      settings = new SettingsStore();
      assets = new AssetCollection();
      tabs = new TabList();
      syncChanges = new TextChangeList();
      layoutSettings = new LayoutList();
      userConfig = new UserConfig();
   }

   /**
    * The audio and video sources of the app.
    */
   public AssetCollection getAssets() {
      return assets;
   }

   /**
    * The app has media features when it has audio or video sources.
    */
   public boolean hasMediaFeatures() {
      return !assets.isEmpty();
   }

   public TabList getTabs() {
      return tabs;
   }

   public TextChangeList getSyncChanges() {
      return syncChanges;
   }

   public LayoutList getLayoutSettings() {
      return layoutSettings;
   }

   public LayoutList getLayouts() {
      return layoutSettings;
   }

   public UserConfig getUserConfig() {
      return userConfig;
   }

   /**
    * One step larger, within the zoom limits.
    */
   public void increaseFontSize() {
      // Goes through setFontSize, so at the top limit nothing changes: with a maximum of 30 and a
      // size of 30, the size stays 30.
      setFontSize(getFontSize() + 1);
   }

   public void decreaseFontSize() {
      setFontSize(getFontSize() - 1);
   }

   public boolean isBorderEnabled() {
      return isEnabled("show-border");
   }

   public boolean isQuizAudioEnabled() {
      return isEnabled("quiz-audio");
   }

   /**
    * No Keyman keyboard comes with this app.
    */
   public boolean usesKeyman() {
      return false;
   }

   public Catalog getConfig() {
      return config;
   }

   /** The user access settings (registration, access codes) of the access pages. */
   public config.AppConfig getAccessConfig() {
      return accessConfig;
   }

   /** The PIN and the expiry policy of the app (BaseActivity.checkAccess). */
   public app.access.SecuritySettings getSecurity() {
      return security;
   }

   public SettingsStore getSettings() {
      return settings;
   }

   /** The interface language: the one the user chose, else the definition's interface language. */
   public WritingSystem getLanguage() {
      // The chosen code is used only when it is not empty; a code missing from the table of
      // contents yields a new WritingSystem that is not added to it.
      String code = StringUtils.isNotEmpty(language) ? language : this.getPreferences().getLanguage();
      WritingSystem writingSystem = this.getTableOfContents().findWritingSystem(code);
      return writingSystem != null ? writingSystem : new WritingSystem(code);
   }

   public void setLanguage(String language) {
      this.language = language;
   }

   public String getLocale() {
      return locale;
   }

   public void setLocale(String locale) {
      this.locale = locale;
   }

   public abstract void attachResources(ColorScheme colors);

   public ColorItem getSelectedItem() {
      // Null when no item is enabled, otherwise the first selected enabled item in theme order, or
      // the first enabled one if none is selected.
      return pickActive(this.getEnabledItems());
   }

   public FontFaceList getFavorites() {
      return favorites;
   }

   public void addFlag(String name, boolean enabled) {
      // There is no duplicate check, so adding a name twice appends a second item.
      ColorItem colorItem = new ColorItem(name);
      colorItem.setEnabled(enabled);
      this.items.add(colorItem);
   }

   public void selectItem(String name) {
      // Disabled items are included; every item whose name matches ignoring case becomes selected
      // and all others lose their selection.
      Iterator iterator = this.items.iterator();

      while(iterator.hasNext()) {
         ColorItem colorItem = (ColorItem)iterator.next();
         colorItem.setSelected(colorItem.getName().equalsIgnoreCase(name));
      }

   }

   public void setFlag(String name, boolean enabled) {
      // These flags live in localSettings, a store separate from the colour items that addFlag
      // creates.
      this.getLocalSettings().setBoolean(name, enabled);
   }

   public boolean getFlag(String name) {
      return this.getLocalSettings().getBoolean(name, false);
   }

   public void selectDefault() {
      ColorList colorList = this.getEnabledItems();
      // Changes the locale only when some item is enabled and the current locale is not among
      // them; with Normal and Sage enabled and locale Dark, the locale becomes Normal unless Sage
      // is selected.
      if (!colorList.isEmpty() && !colorList.containsName(this.getLocale())) {
         this.setLocale(pickActive(colorList).getName());
      }

   }

   /**
    * Returns the first selected item, or the first item if none is selected.
    */
   private ColorItem pickActive(ColorList colorList) {
      if (colorList.isEmpty()) {
         return null;
      } else {
         // Starts from the first element and takes the first selected one in list order, so when
         // several are selected the earlier item wins.
         ColorItem colorItem = colorList.get(0);
         Iterator iterator = colorList.iterator();

         while(iterator.hasNext()) {
            ColorItem colorItem2 = (ColorItem)iterator.next();
            if (colorItem2.isSelected()) {
               colorItem = colorItem2;
               break;
            }
         }

         return colorItem;
      }
   }

   public void selectFirst() {
      // Selecting by name deselects every other item, so afterwards only items sharing that name
      // are selected.
      ColorItem colorItem = this.getSelectedItem();
      if (colorItem != null) {
         this.selectItem(colorItem.getName());
      }

   }

   public ColorList getEnabledItems() {
      // Builds a new list on each call, so adding to or removing from the result leaves items
      // unchanged.
      ColorList enabled = new ColorList();
      Iterator iterator = this.items.iterator();

      while (iterator.hasNext()) {
         ColorItem item = (ColorItem) iterator.next();
         if (item.isEnabled()) {
            enabled.add(item);
         }
      }

      // Ordered by themeOrder; for example Dark, Custom, Normal becomes Normal (1), Dark (6),
      // Custom (100).
      enabled.sort((a, b) -> Integer.compare(this.themeOrder(a), this.themeOrder(b)));
      return enabled;
   }

   /**
    * Sort position of a built-in item name; other names go last.
    */
   private int themeOrder(ColorItem colorItem) {
      String name = colorItem.getName();
      // A null name makes this string switch throw NullPointerException.
      switch (name) {
         case "Normal":
            return 1;
         case "Dark":
            return 6;
         case "Rose":
            return 3;
         case "Sage":
            return 2;
         case "Sepia":
            return 4;
         case "Charcoal":
            return 5;
         default:
            return 100;
      }

   }

   public boolean hasMultipleItems() {
      ColorList list = this.getEnabledItems();
      // True even with a single enabled item when either slider feature is on.
      return this.isEnabled("text-font-size-slider") || this.isEnabled("text-line-height-slider") || list.size() > 1;
   }

   public int getDefaultWidth() {
      return 120;
   }

   public int getDefaultHeight() {
      return 250;
   }

   public int getDefaultPadding() {
      return 100;
   }

   public void zoomIn() {
      // Moves one step only while still inside the limits, whereas setZoom clamps any value it is
      // given.
      if (this.zoom < this.getMaxZoom()) {
         ++this.zoom;
      }

   }

   public void zoomOut() {
      if (this.zoom > this.getMinZoom()) {
         --this.zoom;
      }

   }

   public UpdatePolicy getAudioDownloadMode() {
      return UpdatePolicy.fromValue(this.getConfig().getString("audio-download-mode"));
   }

   public void setAudioDownloadMode(UpdatePolicy mode) {
      this.getConfig().putString("audio-download-mode", mode.getValue());
   }

   public void setExpiryShown(boolean expiryShown) {
      this.getSettings().setBoolean("expiry-shown", expiryShown);
   }

   public StorageLocation getAudioStorage() {
      return StorageLocation.fromValue(this.getConfig().getString("audio-storage-location"));
   }

   public StorageLocation getWebmAudioStorage() {
      return StorageLocation.fromValue(this.getConfig().getString("audio-storage-location-webm"));
   }

   public StorageLocation getVideoStorage() {
      StorageLocation storageLocation = StorageLocation.fromValue(this.getConfig().getString("video-storage-location"));
      // Unlike the audio getters, a null from fromValue falls back to APP_SPECIFIC here.
      return storageLocation !=  null ? storageLocation : StorageLocation.APP_SPECIFIC;
   }

   public String getStyleValue(String className, String propertyName) {
      String locale = this.getLocale();
      return this.getStyleValueFor(className, propertyName, locale);
   }

   public CssStyle createStyle(String className) {
      // A matching rule is passed to a new CssStyle; with no match, a new empty style is made.
      // Either way font-family is then set to the interface writing system's name, or to system
      // when none is found.
      CssStyle rule = this.getStyleSheets().find(className);
      CssStyle style = null;
      if (rule == null) {
         style = new CssStyle(className);
      } else {
         style = new CssStyle(rule);
      }

      WritingSystem font = this.findFont();
      style.setProperty("font-family", font != null ? font.getName() : "system");
      return style;
   }

   public String getStyleValueFor(String className, String propertyName, String locale) {
      CssStyle textClass = this.getStyleSheets().find(className);
      return this.resolveStyle(textClass, propertyName, locale);
   }

   public String resolveStyle(CssStyle textClass, String propertyName, String locale) {
      // With no rule the result is an empty string; otherwise the raw property value goes through
      // resolveReference.
      return textClass != null ? this.resolveReference(textClass.getString(propertyName), locale) : "";
   }

   public String resolveStyleValue(CssStyle textClass, String propertyName) {
      return this.resolveStyle(textClass, propertyName, this.getLocale());
   }

   public String resolveReference(String name, String locale) {
      // Null or empty names come back unchanged. A name without a leading # is looked up in the
      // theme settings and resolved for the locale. A value that is another name is resolved
      // again, while a # value or one equal to the name ends the chain. Example: TextColor maps to
      // Primary and Primary maps to #333333, so the result is #333333.
      if (StringUtils.isNonEmpty(name)) {
         if (!name.startsWith("#")) {
            ColorSetting colorSetting = this.getThemeSettings().findSetting(name);
            if (colorSetting != null) {
               String value = colorSetting.resolveValue(locale);
               if (!value.startsWith("#") && !value.equals(name)) {
                  name = this.resolveReference(value, locale);
               } else {
                  name = value;
               }
            }
         }

         if (!name.startsWith("#")) {
            // Any result still lacking a leading # after the lookup, including a name with no
            // setting, is passed through ResourceUtils.expand.
            name = ResourceUtils.expand(name);
         }

         return name;
      } else {
         return name;
      }
   }

   public void setBackgroundAudioPrepared(boolean status) {
      this.getSettings().setBoolean("background-audio-file-prepared", status);
   }

   public boolean isBackgroundAudioPrepared() {
      return this.getSettings().getBoolean("background-audio-file-prepared", false);
   }

   public void setInputButtons(String buttonsValue) {
      // The raw value is stored before parsing, and the navigation is cleared, so each call
      // replaces all groups.
      this.getConfig().putString("input-buttons", buttonsValue);
      this.navigation.clear();
      buttonsValue = StringUtils.normalizeLineBreaks(buttonsValue.trim());
      // This regex matches a literal backslash followed by n, not a newline character. So the
      // value a b\nc, written with a real backslash, gives groups [a, b] and [c], and blank groups
      // are skipped.
      String[] groups = buttonsValue.split("\\\\n");

      for(String groupName : groups) {
         groupName = groupName.trim();
         if (!groupName.isEmpty()) {
            NavigationGroup group = this.navigation.newGroup();
            String[] buttons = groupName.split(" ");

            for(String button : buttons) {
               group.add(button.trim());
            }
         }
      }

   }

   public void reset() {
      // Fields that initDefaults does not assign keep their values: locale, appType,
      // localSettings, verseHighlighting and the final fields. Callers that hold the old
      // collections still see the old objects.
      this.initDefaults();
   }

   public StorageLocation storageLocationFor(String assetType) {
      ImageFiles type = ImageFiles.fromValue(assetType);
      // Only MP3 and WebM assets have configurable storage; every other type maps to APP_SPECIFIC,
      // wherever the default label sits among the cases.
      switch(type) {
         case MEDIA_MP3:
            return this.getAudioStorage();
         default:
            return StorageLocation.APP_SPECIFIC;
         case MEDIA_WEBM:
            return this.getWebmAudioStorage();
      }
   }

   public boolean isEnabled(String name) {
      // Reads the config field directly; getConfig returns the same object.
      return this.config.isFeatureEnabled(name);
   }

   /** The text on image screen is part of the app ("text-on-image"). */
   public boolean isImageCreatorEnabled() {
      return isEnabled("text-on-image");
   }

   /** The key the online videos are embedded with ("video-api-key"). */
   public String getVideoApiKey() {
      return this.getConfig().getString("video-api-key");
   }

   /** The platform the app runs on. */
   public Platform getPlatform() {
      return Platform.ANDROID;
   }

   public BloomSettings getBloomSettings() {
      // Builds a new wrapper over the catalog on each call.
      return new BloomSettings(this.getConfig());
   }

   /** The entries of the bottom navigation bar; none unless the app definition gives some. */
   public app.navigation.NavigationEntries getNavigationEntries() {
      return navigationEntries;
   }

   /** The sections the bottom navigation opens (its entries). */
   public app.navigation.NavigationEntries getSectionSettings() {
      // Returns the same object as getNavigationEntries.
      return navigationEntries;
   }

   /** The app definition turns the bottom navigation bar on ("bottom-navigation"). */
   public boolean hasBottomNavigation() {
      return isEnabled("bottom-navigation");
   }

   public int getSpacing() {
      return spacing;
   }

   public void setSpacing(int spacing) {
      this.spacing = spacing;
   }
   public int getFontSize() {
      return fontSize;
   }

   public void setFontSize(int fontSize) {
      // Clamped to the range from getMinZoom to getMaxZoom, with the minimum checked last. With
      // limits 10 and 30, 40 becomes 30 and 5 becomes 10; if the minimum exceeded the maximum, the
      // minimum would win.
      this.fontSize = fontSize;
      if (this.fontSize > this.getMaxZoom()) {
         this.fontSize = this.getMaxZoom();
      }
      if (this.fontSize < this.getMinZoom()) {
         this.fontSize = this.getMinZoom();
      }

   }

   public abstract int getMinZoom();

   public abstract int getMaxZoom();

   public int getZoom() {
      return zoom;
   }

   public void setZoom(int zoom) {
      // Uses the same clamping, in the same order, as setFontSize.
      this.zoom = zoom;
      if (this.zoom > this.getMaxZoom()) {
         this.zoom = this.getMaxZoom();
      }
      if (this.zoom < this.getMinZoom()) {
         this.zoom = this.getMinZoom();
      }
   }

   public FontFaceList getFonts() {
      return fonts;
   }

   public boolean isExpiryShown() {
      return this.getSettings().getBoolean("expiry-shown", false);
   }

   public int getSplashDuration(Platform platform) {
      // Every platform other than Android reads the iOS key; with no such feature the duration is
      // 1000.
      Feature duration = this.getConfig().getFeature(platform == Platform.ANDROID ? "splash-screen-duration" : "splash-screen-duration-ios");
      return duration != null ? duration.getInt() : 1000;
   }

   public ColorScheme getThemeSettings() {
      return themeSettings;
   }

   public DataSet getDataSet() {
      // Created on first use after initDefaults nulls it; hasItems reads the field directly, so it
      // stays false until this runs.
      if (dataSet == null) {
         dataSet = new DataSet();
      }
      return dataSet;
   }

   public LayoutDirection getLayoutDirection() {
      return LayoutDirection.fromValue(this.getConfig().getString("app-layout-direction"));
   }

   public AssetList getIllustration() {
      // May be null; hasIllustration checks for that.
      return imageTypes.findAssets("illustration");
   }

   public boolean isRtl() {
      return LocaleUtils.isRtl(this.getLocale());
   }

   public TrackList getAudioTracks() {
      return audioTracks;
   }

   public boolean hasAnnotations() {
      return !annotations.isEmpty();
   }

   public boolean hasIllustration() {
      AssetList attachments = this.getIllustration();
      return attachments != null && !attachments.isEmpty();
   }

   public Navigation getNavigation() {
      return navigation;
   }

   public ButtonSet getButtons() {
      return buttons;
   }

   public AnnotationList getAnnotations() {
      return annotations;
   }

   public NoteList getNotes() {
      return notes;
   }

   public boolean hasFavorites() {
      return !favorites.isEmpty();
   }

   public boolean hasItems() {
      return this.dataSet != null && !this.dataSet.isEmpty();
   }

   public boolean hasHistory() {
      return !history.isEmpty();
   }

   public ProjectKind getAppType() {
      return appType;
   }

   public void setAppType(ProjectKind appType) {
      this.appType = appType;
   }

   public long getLastModified() {
      return lastModified;
   }

   public int getStyleInt(String className, String propertyName) {
      CssRule textClass = this.getStyleSheets().find(className);
      // With no matching rule this returns 0, and getStyleString returns an empty string; neither
      // resolves colour names.
      return textClass != null ? textClass.getInt(propertyName) : 0;
   }

   public String getStyleString(String className, String propertyName) {
      CssRule textClass = this.getStyleSheets().find(className);
      return textClass != null ? textClass.getString(propertyName) : "";
   }

   public ImageTypeList getImageTypes() {
      return imageTypes;
   }

   public TableOfContents getTableOfContents() {
      return tableOfContents;
   }

   public WritingSystem addLanguage(String language) {
      WritingSystem writingSystem = new WritingSystem(language);
      // The new writing system is tagged as an interface script and its Language_ entry is added
      // to preferences; an existing code is not checked for.
      writingSystem.setScriptType(ScriptType.INTERFACE);
      this.getTableOfContents().addWritingSystem(writingSystem);
      this.getPreferences().addEntry("Language_" + language);
      return writingSystem;
   }

   public WritingSystem findFont() {
      // Uses the language from preferences and ignores the user's choice that getLanguage honours;
      // the result is null when that language is not in the table of contents.
      String language = this.getPreferences().getLanguage();
      return this.getTableOfContents().findWritingSystem(language);
   }

   public BookmarkList getBookmarks() {
      return bookmarks;
   }

   public ImageSet getImages() {
      return images;
   }

   public LocaleBundle getPreferences() {
      return preferences;
   }

   public Highlights getHighlights() {
      return highlights;
   }

   public MenuSet getMenus() {
      return menus;
   }

   public TextChangeList getExtras() {
      // Created on first use, since initDefaults sets it to null.
      if (extras == null) {
         extras = new TextChangeList();
      }
      return extras;
   }

   public SettingsStore getLocalSettings() {
      // Created on first use and never reassigned by initDefaults, so its flags survive reset.
      if (localSettings == null) {
         localSettings = new SettingsStore();
      }
      return localSettings;
   }

   public StyleList getStyleSheets() {
      return styleSheets;
   }

   public TrackingConfig getBookDefaults() {
      return bookDefaults;
   }

   public Feature putConfig(String key, String value) {
      // For input-buttons, the navigation groups are rebuilt before the feature is created in the
      // catalog.
      if (key.equals("input-buttons")) {
         this.setInputButtons(value);
      }
      return this.config.createFeature(key, value);
   }

   public TrackList getHistory() {
      return history;
   }

   public ColorList getItems() {
      return items;
   }

   // Styles, colours and fonts under the names their callers use. The current colour theme
   // (Normal, Dark, ...) is the locale.

   public StyleList getStyles() {
      return getStyleSheets();
   }

   public StyleList getStyleSheet() {
      return getStyleSheets();
   }

   /** A copy of the style of that selector (or a new one) with the interface font family. */
   public CssStyle styleFor(String className) {
      return createStyle(className);
   }

   /** The value of a property of the style, colour names resolved for the current colour theme. */
   public String getStyleValue(CssStyle style, String propertyName) {
      return resolveStyleValue(style, propertyName);
   }

   public Catalog getCatalog() {
      return getConfig();
   }

   public ProjectKind getProjectKind() {
      return getAppType();
   }

   public String getStyleProperty(String className, String propertyName) {
      return getStyleValue(className, propertyName);
   }

   public FontFaceList getFontFaces() {
      return getFonts();
   }

   public ColorScheme getColorScheme() {
      return getThemeSettings();
   }

   public ColorScheme getColorDefinitions() {
      return getThemeSettings();
   }

   public ColorScheme getThemeColors() {
      return getThemeSettings();
   }

   public ColorScheme getDisplayInfo() {
      return getThemeSettings();
   }

   public String getColorTheme() {
      return getLocale();
   }

   public String getColorMode() {
      return getLocale();
   }

   public String getDefaultColor() {
      return getLocale();
   }

   public String getTheme() {
      return getLocale();
   }

   public String getThemeInfo() {
      return getLocale();
   }

   /** A highlight fades to the page background of the current colour theme. */
   public String getHighlightFadeColor() {
      // Looks up the colour named BackgroundColor and resolves it for the current locale.
      return getThemeSettings().getColor("BackgroundColor", getLocale());
   }

   /**
    * Not reset by initDefaults.
    */
   private boolean verseHighlighting;

   /** Set when a page is opened at a verse to be highlighted; the page clears it once done. */
   public boolean isVerseHighlighting() {
      return verseHighlighting;
   }

   public void setVerseHighlighting(boolean verseHighlighting) {
      this.verseHighlighting = verseHighlighting;
   }
}
