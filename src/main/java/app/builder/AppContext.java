/*
 * Holds the build state of one app and derives the output file name, the settings-screen entries,
 * the list of components with their minimum SDK levels, and text with placeholders filled in. Many
 * derived values read the single AppSettings instance that getSettings creates on first use, and
 * getDelegate, getSession, getAppDefinition and getAppSettings all return that same instance.
 * Settings entries are built once. getPendingItems hands an empty list to the subclass's
 * buildSettings, and each add…Settings helper adds an item only when the catalog turns on that
 * item's "settings-" key. reset empties the event list, the filter list and the download queue so
 * the app can be read again.
 */
package app.builder;

import app.model2.AccessMethod;
import app.theme.AppSettings;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AudioFile;
import app.model2.AudioFileList;
import app.common.MediaVisitor;
import app.common.VisitOptions;
import app.common.VisitResult;
import app.model2.AudioOptions;
import app.model2.BundleInfo;
import app.model2.Catalog;
import app.model2.DeliveryMode;
import app.model2.Flags;
import app.model2.HandlerResult;
import app.model2.LocaleEntry;
import app.model2.PublicationSettings;
import app.model2.Question;
import app.model2.RequestContext;
import app.model2.ResponseContext;
import app.model2.ServiceKind;
import app.model2.LayoutDirection;
import app.model2.TrackingConfig;
import app.model2.UpdatePolicy;
import app.model2.UserLevel;

import app.util.ComponentList;
import app.util.ComponentListBuilder;
import app.util.LocalizedStrings;
import app.util.StringUtils;

import deeplinks.DeepLinkSdk;

import app.download.DownloadQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.rules.RuleList;

import app.settings.SettingList;
import app.settings.SettingItem;
import app.settings.SettingType;

import tasks.TaskQueue;

import tracking.Tracker;

import app.writing.WritingSystem;

public abstract class AppContext {
	protected static String localize(String s) {
		return LocalizedStrings.INSTANCE.getString(s);
	}

	/**
	 * Formats the localized pattern for key s with objArr; buildNotificationReason uses it to fill
	 * its patterns.
	 */
	protected static String localizeFormat(String s, Object... objArr) {
		return LocalizedStrings.INSTANCE.format(s, objArr);
	}

	/**
	 * Maps Android ABI names to short file-name suffixes: "armeabi-v7a" gives "arm", "arm64-v8a"
	 * gives "arm64", and any other name, such as "x86", is returned unchanged.
	 */
	private String abiName(String s) {
		return s.equals("armeabi-v7a") ? "arm" : s.equals("arm64-v8a") ? "arm64" : s;
	}

	private String bookLanguage = "";
	private String bookName = "";
	private String bookTitle = "";
	private String bookVersion = "";
	private boolean autoDownload = false;
	private boolean audioOnly = false;
	private String displayName = "";
	/**
	 * Created on first call to getItems, so it is null until then.
	 */
	private List entries;
	private String languageTag = "";
	private String identifier = "";
	private String languageCode = "";
	private boolean keepAwake = false;
	private boolean headless = false;

	public static String getIllustrationsFolder() {
		return "illustrations";
	}

	private String programVersion;
	private String versionName;
	private String sdkVersion;
	/**
	 * Subclasses return localization keys; buildNotificationReason localizes each one and handles
	 * at most three.
	 */
	public abstract List notificationReasons();

	/**
	 * Chooses the "Notification_Reason_N" pattern from the number of reasons and fills it with the
	 * localized reasons. For example, two reasons A and B give pattern 2 formatted with
	 * localize(A) and localize(B). No reasons, or four or more, give an empty string.
	 */
	public String buildNotificationReason() {
		List extensions = notificationReasons();
		switch (extensions.size()) {
			case 0:
				return "";
			case 1:
				return localizeFormat("Notification_Reason_1", localize((String) extensions.get(0)));
			case 2:
				return localizeFormat("Notification_Reason_2", localize((String) extensions.get(0)), localize((String) extensions.get(1)));
			case 3:
				return localizeFormat("Notification_Reason_3", localize((String) extensions.get(0)), localize((String) extensions.get(1)), localize((String) extensions.get(2)));
			default:
				return "";
		}
	}

	private String packageName = "";
	private String bundleName = "";
	/**
	 * getPendingItems builds this once and then reuses it; clearCaches and reset leave it in
	 * place.
	 */
	private SettingList pendingList;

	protected abstract void buildSettings(SettingList items);

	public void setDebugMode(boolean enabled) {
		debugMode = enabled;
	}

	public String buildFileProviderAuthority(String base) {
		return base + ".file.provider";
	}

	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	/**
	 * The four stored values are the LayoutDirection values, in the same order as the four label
	 * keys, so the label at index i is stored as value i. The starting value comes from the
	 * catalog's "app-layout-direction".
	 */
	protected void addLayoutSettings(SettingList items, Catalog catalog) {
		if (catalog.getBoolean("settings-app-layout-direction")) {
			SettingItem item = items.addItem(SettingType.LIST);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Layout_Direction");
			item.setKey("app-layout-direction");
			item.setDefaultValue(catalog.getString("app-layout-direction"));
			item.setEntries(new String[] {"Settings_Layout_Direction_LTR", "Settings_Layout_Direction_RTL", "Settings_Layout_Direction_Interface_Language", "Settings_Layout_Direction_Text"});
			item.setEntryValues(new String[] {LayoutDirection.LEFT_TO_RIGHT.getValue(), LayoutDirection.RIGHT_TO_LEFT.getValue(), LayoutDirection.FROM_INTERFACE_LANGUAGE.getValue(), LayoutDirection.FROM_TEXT.getValue()});
		}
	}

	/**
	 * Never below 21, because setMinSdkVersion raises any lower value and the constructor starts
	 * it at 21.
	 */
	private int minSdkVersion;

	/**
	 * Raises the value to at least 21: setMinSdkVersion(19) stores 21, while setMinSdkVersion(26)
	 * stores 26.
	 */
	public void setMinSdkVersion(int value) {
		minSdkVersion = Math.max(value, 21);
	}

	public DownloadQueue getDownloadQueue() {
		return downloadQueue;
	}

	private int downloadLimit;

	/**
	 * getFlagsText returns its text with placeholders expanded.
	 */
	private final Flags statusFlags = new Flags();

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	/**
	 * Set through setSyncEnabled and returned by isFileNameAuto, so it also decides whether
	 * buildFileName adds the version name. It starts as true.
	 */
	private boolean remoteAccessEnabled;
	private boolean privateMode;

	/**
	 * The audio entries of the settings screen: the download mode.
	 */
	protected void addAudioSettings(SettingList items, Catalog catalog) {
		addAudioDownloadSetting(items, catalog);
	}

	/**
	 * The audio source entry of the settings screen: stream the audio or play it from the download.
	 */
	protected void addAudioSourceSettings(SettingList items, Catalog catalog) {
		addAudioAccessSetting(items, catalog);
	}

	protected void addVideoSettings(SettingList items, Catalog catalog) {
		addVideoAccessSetting(items, catalog);
	}

	/**
	 * The interface entries of the settings screen, in this order.
	 */
	protected void addInterfaceSettings(SettingList items, Catalog catalog) {
		addLanguageSetting(items, catalog);
		addLayoutSettings(items, catalog);
		addKeepScreenOnSetting(items, catalog);
		addResizeKeyboardSetting(items, catalog);
	}

	protected void addAnalyticsSettings(SettingList items, Catalog catalog) {
		addShareUsageSetting(items, catalog);
	}

	/**
	 * The navigation entry of the settings screen: swiping from the end of a book to the next one.
	 */
	protected void addNavigationSettings(SettingList items, Catalog catalog) {
		addCheckboxSetting(items, catalog, "Settings_Category_Navigation", "Settings_Book_Swipe_Between_Books", "book-swipe-between-books");
	}

	/**
	 * The security entry of the settings screen: no screenshots of the app (in force while the
	 * app's security is on).
	 */
	protected void addSecuritySettings(SettingList items, Catalog catalog) {
		addCheckboxSetting(items, catalog, "Settings_Category_Security", "Settings_Prevent_Screenshots", "security-prevent-screenshots");
	}

	/**
	 * The advanced entry of the settings screen: zooming the text with two fingers.
	 */
	protected void addAdvancedSettings(SettingList items, Catalog catalog) {
		addCheckboxSetting(items, catalog, "Settings_Category_Advanced", "Settings_Pinch_Zoom", "pinch-zoom");
	}

	/**
	 * A checkbox for the feature, offered when the app definition turns "settings-" + key on; it
	 * starts at the app definition's value.
	 */
	private void addCheckboxSetting(SettingList items, Catalog catalog, String category, String title, String key) {
		if (catalog.getBoolean("settings-" + key)) {
			SettingItem item = items.addItem(SettingType.CHECKBOX);
			item.setCategory(category);
			item.setTitle(title);
			item.setKey(key);
			item.setDefaultChecked(catalog.getBoolean(key));
		}
	}

	/**
	 * Added only when the catalog flag is on and the assets support a choice of access. The stored
	 * values are the AccessMethod ids, and the default comes from "audio-access-method", the same
	 * key that isDownloadAllowed reads for audio.
	 */
	protected void addAudioAccessSetting(SettingList items, Catalog catalog) {
		if (catalog.getBoolean("settings-audio-access-method")) {
			if (getDelegate().getAssets().supportsAccessChoice()) {
				SettingItem item;
				item = items.addItem(SettingType.LIST);
				item.setCategory("Settings_Category_Audio");
				item.setTitle("Settings_Audio_Access_Method");
				item.setKey("audio-access-method");
				item.setDefaultValue(catalog.getString("audio-access-method"));
				item.setEntries(new String[] {"Settings_Audio_Access_Method_Stream", "Settings_Audio_Access_Method_Download"});
				item.setEntryValues(new String[] {AccessMethod.STREAM.getId(), AccessMethod.DOWNLOAD.getId()});
			}
		}
	}

	private boolean debugMode;
	private Question abiMode;
	private DeliveryMode deliveryMode;
	private LocaleEntry defaults = new LocaleEntry();

	public RuleList getFilterList() {
		return filterList;
	}

	public void setProgramVersion(String programVersion) {
		this.programVersion = programVersion;
	}

	/**
	 * Calls every handler in eventList in order with the same request and response, casting each
	 * one to AudioFile. It returns the last handler's result, or CONTINUE when the list is empty.
	 */
	public HandlerResult applyHandlers(RequestContext request, ResponseContext response) {
		HandlerResult result = HandlerResult.CONTINUE;
		ArrayList handlers = eventList;
		int size = handlers.size();
		int i = 0;
		while (i < size) {
			Object handler = handlers.get(i);
			i++;
			result = ((AudioFile) handler).handle(request, response);
		}
		return result;
	}

	public String getProgramVersion() {
		return programVersion;
	}

	/**
	 * Takes the app name, otherwise the package name, otherwise "app". In the app name, spaces
	 * become underscores and "_-_" collapses to one underscore, so "Gospel - Mark" becomes
	 * "Gospel_Mark" before toSafeName. The extension s is appended only when the name does not
	 * already carry it, compared without regard to case.
	 */
	public String buildApkName(String s) {
		String cfw;

		if (StringUtils.isEmpty(cfw = getAppName()) == false) {
			cfw = StringUtils.toSafeName(cfw.replace(" ", "_").replace("_-_", "_"));
		} else if (hasPackageName())
			cfw = getPackageName();
		else
			cfw = "app";

		if (StringUtils.getExtension(cfw).equalsIgnoreCase(s) == false)
			cfw = cfw + "." + s;
		return cfw;
	}

	private AppSettings settings;

	public void setBundleName(String bundleName) {
		this.bundleName = bundleName;
	}

	private String fileName = "";
	private int layoutVersion = 1;
	/**
	 * Unlike the access-method lists, the default here is fixed at ALWAYS_PROMPT rather than read
	 * from the catalog.
	 */
	protected void addAudioDownloadSetting(SettingList items, Catalog catalog) {
		if (catalog.getBoolean("settings-audio-download-mode")) {
			if (getDelegate().getAssets().supportsAutoDownload()) {
				SettingItem item;
				item = items.addItem(SettingType.LIST);
				item.setCategory("Settings_Category_Audio");
				item.setTitle("Settings_Audio_Download_Mode");
				item.setKey("audio-auto-download");
				item.setDefaultValue(UpdatePolicy.ALWAYS_PROMPT.getValue());
				item.setEntries(new String[] {"Settings_Audio_Download_Prompt", "Settings_Audio_Download_Automatic", "Settings_Audio_Download_Automatic_Wifi"});
				item.setEntryValues(new String[] {UpdatePolicy.ALWAYS_PROMPT.getValue(), UpdatePolicy.AUTOMATIC.getValue(), UpdatePolicy.AUTOMATIC_IF_WIFI.getValue()});
			}
		}
	}

	/**
	 * Created on first use and then shared by every settings accessor and add…Settings helper.
	 */
	public AppSettings getSettings() {
		if (settings == null) {
			settings = new AppSettings();
		}
		return settings;
	}

	private final PublicationSettings publicationSettings;
	private boolean logEnabled = true;
	/**
	 * applyHandlers runs these handlers; clearCaches resets them.
	 */
	private final AudioFileList eventList = new AudioFileList();
	private final TaskQueue taskQueue = new TaskQueue();

	public void setIdentifier(String identifier) {
		this.identifier = identifier;
	}

	protected boolean isShareUsageAllowed() {
		return getDelegate().getBookDefaults().isAllowed();
	}

	private final Tracker recordStore = new Tracker();
	private final AudioOptions audioOptions = new AudioOptions();
	/**
	 * When non-empty, hasVideoFiles is true, which enables the video access setting and
	 * hasExtraContent.
	 */
	private final RuleList filterList = new RuleList();
	private final DownloadQueue downloadQueue = new DownloadQueue();
	private final BundleInfo bundleInfo = new BundleInfo();

	/**
	 * Sets the defaults: version name and SDK version "1.0", download limit 1, remote access and
	 * private mode on, debug off, minimum SDK 21, abiMode PREFER_EXTERNAL and DEDICATED delivery.
	 */
	public AppContext() {
		setVersionName("1.0");
		downloadLimit = 1;
		setSdkVersion("1.0");
		remoteAccessEnabled = true;
		privateMode = true;
		debugMode = false;
		setMinSdkVersion(21);
		abiMode = Question.PREFER_EXTERNAL;
		deliveryMode = DeliveryMode.DEDICATED;
		publicationSettings = new PublicationSettings();
	}

	public BundleInfo getBundleInfo() {
		return bundleInfo;
	}

	public boolean hasPendingFiles() {
		return recordStore != null && recordStore.isEmpty() == false;
	}

	public void setLanguageTag(String languageTag) {
		this.languageTag = languageTag;
	}

	/**
	 * Starts from a base entry at level 21 with an empty name. It then adds the feature list from
	 * the book defaults when one exists, and each optional component that the settings enable,
	 * each with its own minimum SDK level, in this order.
	 */
	public ComponentList getComponents() {
		ComponentListBuilder builder = new ComponentListBuilder();
		builder.addComponent(21, "");
		ComponentList feature;
		if ((feature = getDelegate().getBookDefaults().getFeature()) != null) {
			builder.add(feature);
		}
		if (getDelegate().getButtons().isEnabled()) {
			builder.addComponent(ServiceKind.FIREBASE_MIN_SDK, "Firebase");
		}
		if (getDelegate().getFavorites().getViewer().isEnabled()) {
			builder.addComponent(26, "GeckoView");
		}
		if (isKeymanEnabled()) {
			builder.addComponent(16, "Keyman");
		}
		if (getDelegate().getMenus().isEnabled()) {
			builder.addComponent(DeepLinkSdk.MIN_SDK, "Branch Deep Linking");
		}
		return builder.build();
	}

	public boolean hasRecords() {
		return !downloadQueue.isEmpty();
	}

	public void setLayoutVersion(int layoutVersion) {
		this.layoutVersion = layoutVersion;
	}

	public PublicationSettings getPublicationSettings() {
		return publicationSettings;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public AudioOptions getAudioOptions() {
		return audioOptions;
	}

	public void setSyncEnabled(boolean enabled) {
		remoteAccessEnabled = enabled;
	}

	public void setPrivateMode(boolean privateMode) {
		this.privateMode = privateMode;
	}

	/**
	 * The app settings, under each name the callers use.
	 */
	public AppSettings getDelegate() {
		return getSettings();
	}

	public AppSettings getSession() {
		return getSettings();
	}

	public AppSettings getAppDefinition() {
		return getSettings();
	}

	public AppSettings getAppSettings() {
		return getSettings();
	}

	public abstract boolean supportsPlayback();

	public String getDefaultFileName() {
		return buildFileName("");
	}

	protected String expandText(String text) {
		return resolvePlaceholders(text);
	}

	public String getFlagsText() {
		// Expands placeholders in the text of statusFlags through resolvePlaceholders.
		return expandText(getFlags().getText());
	}

	// Replaces each %key% with the value from resolveCopyrightKey.
	public String resolvePlaceholders(String text) {
		// The non-greedy pattern pairs each percent sign with the next one. A lone percent
		// therefore takes the following text as a key: "50% off %app-name%" reads the key " off ",
		// which resolves to "", and gives "50app-name%". quoteReplacement keeps any $ or \ in the
		// values literal.
		Matcher match = Pattern.compile("%(.+?)%").matcher(text);
		StringBuffer buf = new StringBuffer(text.length());
		while (match.find()) {
			match.appendReplacement(buf, Matcher.quoteReplacement(resolveCopyrightKey(match.group(1))));
		}
		match.appendTail(buf);
		return buf.toString();
	}

	/**
	 * Starts from the stored base name, or from buildApkName("apk") when that is blank. Trace with
	 * base "Book.apk", version "1.0", auto naming on and abi "armeabi-v7a": "Book-1.0.apk", then
	 * "Book-1.0-arm.apk". With auto naming off, no ABI and base "Book", only the last step runs
	 * and gives "Book.apk".
	 */
	public String buildFileName(String abi) {
		String result = getFileBaseName();
		if (StringUtils.isBlank(result)) {
			result = buildApkName("apk");
		}
		if (isFileNameAuto()) {
			result = StringUtils.removeExtension(result) + "-" + getVersionName() + ".apk";
		}
		if (StringUtils.isNotEmpty(abi)) {
			String name = abiName(abi);
			result = StringUtils.removeExtension(result) + "-" + name + ".apk";
		}
		if (!StringUtils.getExtension(result).equalsIgnoreCase("apk")) {
			return result + ".apk";
		}
		return result;
	}

	/**
	 * Built on the first call by buildSettings, then returned as is. hasDownloads also triggers
	 * this build.
	 */
	public SettingList getPendingItems() {
		if (pendingList == null) {
			pendingList = new SettingList();
			buildSettings(pendingList);
		}
		return pendingList;
	}

	public void setLanguageCode(String languageCode) {
		this.languageCode = languageCode;
	}

	/**
	 * For example, package "a.b.c" with any level other than TOP_LEVEL gives "/apps/a-b-c/users/";
	 * TOP_LEVEL gives "/users/".
	 */
	public String getUsersPath() {
		UserLevel userLevel = getDelegate().getUserConfig().getUserLevel();
		switch (userLevel) {
			case TOP_LEVEL:
				return "/users/";
			default:
				return "/apps/" + getPackageName().replace('.', '-') + "/users/";
		}
	}

	/**
	 * Supplies the values for resolvePlaceholders. Any key outside these four resolves to "", so
	 * its placeholder disappears from the text.
	 */
	protected String resolveCopyrightKey(String key) {
		switch (key) {
			case "program-version":
				return getProgramVersion();
			case "version-name":
				return getVersionName();
			case "app-name":
				return getAppName();
			case "program-type":
				return getDelegate().getAppType().getCode();
			default:
				return "";
		}
	}

	public String getVersionName() {
		return versionName;
	}

	public String getFileBaseName() {
		return fileName;
	}

	public boolean hasPackageName() {
		return StringUtils.isNotEmpty(packageName);
	}

	public boolean hasDownloads() {
		return !getPendingItems().isEmpty();
	}

	public boolean hasVideoFiles() {
		return !filterList.isEmpty();
	}

	public boolean isHeadless() {
		return headless;
	}

	public String getPackageName() {
		return packageName;
	}

	public boolean isKeymanEnabled() {
		return getDelegate().usesKeyman();
	}

	public boolean isFileNameAuto() {
		return remoteAccessEnabled;
	}

	public boolean hasAvailableItems() {
		return !notificationReasons().isEmpty();
	}

	public Flags getFlags() {
		return statusFlags;
	}

	/**
	 * Audio assets use the catalog key "audio-access-method" in isDownloadAllowed.
	 */
	public boolean isAudioAvailable(Asset asset) {
		return isDownloadAllowed(asset, AssetKind.AUDIO);
	}

	public boolean isLogEnabled() {
		return logEnabled;
	}

	public void setLogEnabled(boolean logEnabled) {
		this.logEnabled = logEnabled;
	}

	public boolean isAudioOnly() {
		return audioOnly;
	}

	/**
	 * Returns null for a null audio file; otherwise it looks the asset up in the settings' assets
	 * by the file's source.
	 */
	public Asset findRecord(AudioFile audioFile) {
		if (audioFile != null) {
			return getDelegate().getAssets().findAsset(audioFile.getSource());
		} else {
			return null;
		}
	}

	public boolean showsBorder() {
		return getDelegate().getCatalog().getBoolean("show-border");
	}

	protected void addKeepScreenOnSetting(SettingList items, Catalog catalog) {
		if (catalog.getBoolean("settings-keep-screen-on")) {
			SettingItem item = items.addItem(SettingType.CHECKBOX);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Keep_Screen_On");
			item.setKey("keep-screen-on");
			item.setDefaultChecked(false);
		}
	}

	protected void addResizeKeyboardSetting(SettingList items, Catalog catalog) {
		// Requires both the catalog flag and isKeymanEnabled. The default value is a fixed string
		// rather than a catalog value.
		if (catalog.getBoolean("settings-resize-keyboard") && isKeymanEnabled()) {
			SettingItem item = items.addItem(SettingType.RESIZE_KEYBOARD);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Resize_Keyboard");
			item.setKey("resize-keyboard");
			item.setDefaultValue("100% Portrait, 100% Landscape");
		}
	}

	protected void addShareUsageSetting(SettingList items, Catalog catalog) {
		// isShareUsageAllowed reads the same book defaults, so the item appears and starts checked
		// according to that one config.
		TrackingConfig tracking = getDelegate().getBookDefaults();
		if (catalog.getBoolean("settings-share-usage-data") && isShareUsageAllowed()) {
			SettingItem item = items.addItem(SettingType.CHECKBOX);
			item.setCategory("Settings_Category_Interface");
			item.setTitle("Settings_Share_Usage_Data");
			item.setKey("share-usage-data");
			item.setDefaultChecked(tracking.isEnabledByDefault());
		}
	}

	/**
	 * Stops early when there are no video files, when the catalog flag is off, or when the assets
	 * do not support a choice of access.
	 */
	protected void addVideoAccessSetting(SettingList items, Catalog catalog) {
		if (hasVideoFiles() == false) {
			return;
		}
		if (catalog.getBoolean("settings-video-access-method") == false) {
			return;
		}
		if (getDelegate().getAssets().supportsAccessChoice() == false) {
			return;
		}
		SettingItem item = items.addItem(SettingType.LIST);
		item.setCategory("Settings_Category_Video");
		item.setTitle("Settings_Video_Access_Method");
		item.setKey("video-access-method");
		item.setDefaultValue(catalog.getString("video-access-method"));
		item.setEntries(new String[] {"Settings_Video_Access_Method_Stream", "Settings_Video_Access_Method_Download"});
		item.setEntryValues(new String[] {AccessMethod.STREAM.getId(), AccessMethod.DOWNLOAD.getId()});
	}

	protected void addLanguageSetting(SettingList items, Catalog catalog) {
		// Only visible languages count. The setting appears only when at least two are visible, so
		// a single visible language offers no choice.
		int cnt = getDelegate().getTableOfContents().getVisibleCount();
		if (catalog.getBoolean("settings-interface-language")) {
			if (cnt > 1) {
				SettingItem item = items.addItem(SettingType.LIST);
				item.setCategory("Settings_Category_Interface");
				item.setTitle("Settings_Interface_Language");
				item.setKey("interface-language");
				item.setDefaultValue(getDelegate().findFont().getCode());
				// Both arrays are sized by the visible count, and the loop fills them only from
				// languages whose isVisible is true. Its count therefore ends at cnt only when
				// getVisibleCount agrees with those flags. For example, three languages with two
				// visible give two entries, each labelled "Language_" plus its code.
				String[] ttl = new String[cnt];
				String[] codes = new String[cnt];
				ArrayList languages = getDelegate().getTableOfContents();
				int size = languages.size();
				int count = 0;
				for (int i = 0; i < size; i++) {
					WritingSystem language = (WritingSystem) languages.get(i);
					if (language.isVisible()) {
						ttl[count] = "Language_" + language.getCode();
						codes[count] = language.getCode();
						count++;
					}
				}
				item.setEntries(ttl);
				item.setEntryValues(codes);
			}
		}
	}

	/**
	 * Returns true only for DOWNLOAD or FCBH assets that offer STREAM. When the asset also offers
	 * DOWNLOAD, the catalog setting for the kind decides, and an unset setting defaults to
	 * DOWNLOAD's id, which gives false. Cases: {STREAM} gives true; {STREAM, DOWNLOAD} with the
	 * setting unset gives false; {STREAM, DOWNLOAD} with the setting holding STREAM's id gives
	 * true; {DOWNLOAD} or a null asset gives false.
	 */
	public boolean isDownloadAllowed(Asset asset, AssetKind kind) {
		if (asset != null) {
			if ((asset.getKind() == AssetKind.DOWNLOAD) || (asset.getKind() == AssetKind.FCBH)) {
				Set set = asset.getAccessMethods();
				AccessMethod method = AccessMethod.STREAM;
				if (set.contains(method)) {
					AccessMethod download = AccessMethod.DOWNLOAD;
					if (set.contains(download)) {
						String s = "audio-access-method";
						if (kind.isVideo()) {
							s = "video-access-method";
						}
						method = AccessMethod.fromId(getDelegate().getCatalog().getStringOrDefault(s, download.getId()));
					}
					if (method == AccessMethod.STREAM) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public void setFileBaseNameValue(String fileName) {
		this.fileName = fileName;
	}

	/**
	 * Settings, pending items, defaults and the tracker are left untouched.
	 */
	public void clearCaches() {
		getEventList().reset();
		filterList.clear();
		downloadQueue.clear();
	}

	public void setHandlerName(String displayName) {
		this.displayName = displayName;
	}

	public List getItems() {
		if (entries == null) {
			entries = new ArrayList();
		}
		return entries;
	}

	public TaskQueue getTaskQueue() {
		return taskQueue;
	}

	public Tracker getTracker() {
		return recordStore;
	}

	public AudioFileList getEventList() {
		return eventList;
	}

	public void setAbiMode(Question abiMode) {
		this.abiMode = abiMode;
	}

	/**
	 * Returns "" when no localized names exist, which makes buildApkName fall back to the package
	 * name; otherwise it returns the entry stored under "default".
	 */
	public String getAppName() {
		if (defaults.isEmpty()) {
			return "";
		}
		return defaults.getValue("default");
	}
	public void setDownloadLimit(int deliveryLimit) {
		downloadLimit = deliveryLimit;
	}

	/**
	 * The value is stored in bookName.
	 */
	public void setCacheName(String cacheName) {
		bookName = cacheName;
	}

	public void setDirectory(DeliveryMode deliveryMode) {
		this.deliveryMode = deliveryMode;
	}

	public int getMinSdkVersion() {
		return minSdkVersion;
	}

	/**
	 * The value is stored in bookVersion.
	 */
	public void setBookName(String bookName1) {
		bookVersion = bookName1;
	}

	public void setAudioOnly(boolean audioOnly) {
		this.audioOnly = audioOnly;
	}

	/**
	 * The value is stored in bookLanguage.
	 */
	public void setBookVersion(String bookVersion2) {
		bookLanguage = bookVersion2;
	}
	public LocaleEntry getDefaults() {
		return defaults;
	}

	public void setBookTitle(String bookTitle1) {
		bookTitle = bookTitle1;
	}

	/**
	 * The value is stored in autoDownload.
	 */
	public void setLinkFlag(boolean linkFlag) {
		autoDownload = linkFlag;
	}

	public String getHandlerName() {
		return displayName;
	}

	/**
	 * Clears what was read for the app, before it is read again.
	 */
	public void reset() {
		clearCaches();
	}

	/**
	 * Content besides the text: the app's videos. Subclasses add their own.
	 */
	protected boolean hasExtraContent() {
		return hasVideoFiles();
	}

	public boolean hasAnyContent() {
		// Delegates to hasExtraContent, so subclasses widen this answer by overriding that method.
		return hasExtraContent();
	}

	/**
	 * The app itself holds no media files; subclasses visit those of their books.
	 */
	public VisitResult traverseMedia(MediaVisitor visitor, VisitOptions options) {
		return VisitResult.CONTINUE;
	}

	/**
	 * The folder of the app's data files; empty when they sit at the top of the app's files.
	 */
	public static String getDataFolder() {
		return "";
	}
}
