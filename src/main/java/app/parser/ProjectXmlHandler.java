/*
 * Builds a ScriptureReader project's model from a project XML document as a SAX-style handler on
 * top of SettingsXmlReader. elementStart dispatches on XmlLabel and sets "current" cursor fields
 * (currentBible, currentBook, currentChapter, layout, styleInfo, aiProvider, contextFilter and
 * others). elementEnd writes each element's text into whatever those cursors select, and clears a
 * cursor when its element closes. readSetting routes setting values by section name, and
 * readFilename routes file names by parent element. setProject must be called before parsing,
 * because nearly every handler dereferences project and app; endDocument then runs the cleanup and
 * migration passes in a fixed order.
 */
package app.parser;

import app.assistant.AssistantSettings;
import app.assistant.AssistantSource;
import app.assistant.AssistantTask;
import app.assistant.AssistantTasks;
import app.assistant.ReferenceScope;
import app.booklist.DataSource;
import app.builder.ProjectKind;
import app.common.ItemField;
import app.menu.MenuItemDef;
import app.menu.MenuItemType;
import app.navigation.PlaylistSection;
import app.model2.Artwork;
import app.model2.AssetCollection;
import app.model2.AssetKind;
import app.model2.AssetList;
import app.model2.Asset;
import app.model2.AudioFile;
import app.model2.BookFile;
import app.model2.Catalog;
import app.model2.Feature;
import app.model2.ImageMotion;
import app.model2.LocaleBundle;
import app.model2.LocaleEntry;
import app.model2.MetadataItem;
import app.model2.MetadataList;
import app.model2.TabLayout;
import app.model2.TextChangeList;
import app.model2.TextDirection;
import app.publication.BackgroundType;
import app.publication.BookHelper;
import app.publication.Bible;
import app.publication.Format;
import app.publication.Mode;
import app.publication.Options;
import app.publication.Platform;
import app.publication.LocalizedName;
import app.publication.OutputMode;
import app.publication.Publication;
import app.publication.ScriptureReader;
import app.publication.ParseContext;
import app.theme.AppSettings;
import app.theme.ContentEntry;
import app.theme.ContentSection;
import app.config.ConfigEntry;
import app.config.ConfigKey;
import app.theme.FontList;
import app.theme.FontScope;
import app.theme.Pane;
import app.theme.ReaderState;
import app.theme.SettingsDefaults;
import app.theme.ThemeSettings;
import app.theme.Tab;
import app.theme.TabStyle;
import app.theme.VerseNumberStyle;
import app.css.CssRule;
import app.css.CssStyle;
import app.css.StyleList;
import app.style.StyleType;
import fonts.FontFace;
import app.style.StyleDefinition;
import app.style.StyleFlag;
import app.style.StyleRegistry;
import app.planmodel.Plan;
import app.resources.ResourceEntry;
import app.resources.ResourceConfig;
import app.colors.ColorScheme;
import util.NumeralSystem;
import app.util.StringUtils;
import app.verse.ContentLink;
import app.feed.Feed;
import app.feed.FeedItem;
import app.verse.ContentType;
import app.verse.LinkType;
import app.verse.VerseList;
import app.writing.WritingSystem;
import app.audio.AudioSection;
import app.items.RadioStation;
import playlist.PlaylistEntry;
import xmlreader.SettingsXmlReader;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.renvaren.app.lib.common.ai.AIProvider;
import org.renvaren.app.lib.common.ai.AIProviderService;
import org.xml.sax.Attributes;

public class ProjectXmlHandler extends SettingsXmlReader
{
	private ScriptureReader project;
	/**
	 * The project's settings, taken from project.getSettings() in setProject; stays null if
	 * setProject is given null.
	 */
	private AppSettings app;
	/**
	 * The book being filled; a book-tab element replaces it with the tab's publication, and the
	 * end of a book clears it.
	 */
	private Publication currentBook = null;
	private Bible currentBible = null;
	/**
	 * The audio section chosen by startAudio for the chapter being read; null when the audio
	 * belongs to a book or the project instead.
	 */
	private ParseContext currentChapter = null;
	/**
	 * The default audio file of the book or project, chosen by startAudio when no chapter section
	 * applies; configureAudioSection fills it.
	 */
	private AudioFile currentAudio = null;
	/**
	 * Receives the text value of EPUB elements: the book's options inside a book, else the
	 * collection's EPUB info.
	 */
	private Options contentSink = null;
	/**
	 * The layout picked by a layout element's mode attribute; startLayout adds entries to it and
	 * readSetting writes "layout" settings to it.
	 */
	private ReaderState layout = null;
	/**
	 * The kind set by setBibleType; applyProjectKind compares it with the kind being applied.
	 */
	private ProjectKind bibleType;
	/**
	 * The ThemeSettings that text-font, text-size, direction and similar elements write into: a
	 * collection's style info or a book's settings.
	 */
	private ThemeSettings styleInfo = null;
	/**
	 * Page number from the last page element's num attribute; -1 means none yet, so startAudio
	 * picks no section from it until one is read.
	 */
	private int chapterNumber = -1;
	/**
	 * Language for collection names and footers; read from the lang attribute when such an element
	 * starts.
	 */
	private String language = null;
	private Plan currentPlan = null;
	private RadioStation radioStation = null;
	private ResourceEntry resourceCollection;
	private VerseList contentsScreen;
	private ContentLink contentsItem;
	private String menuItemsType;
	/** The carousel or grid whose card contentsItem is (null for a top-level item). */
	private ContentLink contentsParent;
	private Feed currentFeed;
	/**
	 * Footer text with inline markup; a non-assistant footer start resets it to "", and inline
	 * tags append their open and close markup to it.
	 */
	private String textBuffer = null;
	/**
	 * The next eight fields hold the attributes of the latest file element; readFileAttributes
	 * overwrites all of them each time, and readFilename clears audioSource and referenceId after
	 * use.
	 */
	private String currentId = null;
	private String audioSource = null;
	/**
	 * Set once any audio element selects a chapter number; endDocument only drops a lone
	 * placeholder asset when this stayed false.
	 */
	private boolean chapterSeen = false;
	private int volume = 100;
	private int length = 0;
	private long fileSize = 0L;
	private String obfuscationKey = null;
	private String referenceId = null;
	private AudioSection sectionRef = null;
	private Tab currentTabType = null;
	private AssistantSource assistantSettings = null;
	private AssistantTasks taskList = null;
	private AssistantTask contextFilter = null;
	private AIProvider aiProvider = null;
	/**
	 * True once any text-direction element gave a value; otherwise applyDefaultSettings takes the
	 * direction from the body style.
	 */
	private boolean textDirectionSet = false;
	/**
	 * Label of the first element seen, which is the document root; it is set once and never
	 * changed.
	 */
	private XmlLabel currentElement = null;
	private boolean appKeyEncrypted = false;
	private boolean bloomEnabled = false;
	/**
	 * Layout entries given by collection name, resolved to collection titles in endDocument once
	 * every collection is known.
	 */
	private final List pendingLayouts = new ArrayList<>();

	/**
	 * Replaces the current task's collection list with the collections named in the value; names
	 * with no matching collection are skipped.
	 */
	private void includeBookCollections(String value)
	{
		List books = AssistantSettings.parseList(value);
		// Clearing first means a repeated include-book-collections attribute keeps only the last
		// list.
		contextFilter.getVerses().clear();
		for (String book : (List<String>) books)
		{
			Bible collection = this.getProject().lookupBook(book);
			if (collection != null)
			{
				contextFilter.getVerses().add(collection);
			}
		}
	}
	
	/**
	 * Runs at the end of a book outside simple mode, and needs currentBook to still be set.
	 */
	private void fillDefaultPages()
	{
		// For FCBH assets, add a section for each chapter that has none
		Asset api = app.getAssets().getFirst();
		if (api != null && api.getKind() == AssetKind.FCBH)
		{
			// Books that are not numbered get no sections here; for numbered books, chapters that
			// already have a section are left alone. Example: a 3-chapter book with only section 2
			// gains sections 1 and 3, each tied to the default asset id.
			boolean numbered = BookHelper.isNumbered(currentBook.getBookId());
			int chapterCount = BookHelper.chapterCount(currentBook.getBookId());
			if (numbered)
			{
				for (int chapter = 1; chapter <= chapterCount; chapter++)
				{
					if (currentBook.findSection(chapter) == null)
					{
						currentBook.getOrCreateSection(chapter, app.getAssets().getDefaultId());
					}
				}
			}
		}
	}

	/**
	 * Only acts when the app-level rule exists and has no font-family; collections and books are
	 * visited only in that case, and each gets its own family only where its own rule also lacks
	 * one.
	 */
	private void applyFontFamily(String selectorName)
	{		
		// Gives the selector a default font family if it has none
		CssRule rule = app.getStyleList().getRule(selectorName);
		if (rule != null && StringUtils.isEmpty(rule.getProperty("font-family")))
		{
			FontFace defaultFont = app.getFontFaces().getDefault();
			// With no default font face the property is set to an empty string, so it still counts
			// as empty.
			rule.setProperty("font-family", defaultFont != null ? defaultFont.getFamily() : "");
			// Now do the same for each book collection and book
			for (Object projectItem : project.getBooks())
			{
				Bible book = (Bible)projectItem;
				StyleList styles = book.getStyleInfo().getStyles();
				// Each collection uses its own font family; books that inherit from their
				// collection are skipped because they take the collection's rule.
				String fontFamily = book.getStyleInfo().getFontFamily();
				rule = styles.findRule(selectorName);
				if (rule != null && StringUtils.isEmpty(rule.getProperty("font-family")))
				{
					rule.setProperty("font-family", fontFamily);
				}
				for (Object featureItem : book.getPublications())
				{
					Publication feature = (Publication)featureItem;
					if (!feature.getSettings().isInherited())
					{
						// Apply the font to books that do not inherit the parent font
						fontFamily = feature.getSettings().getFontFamily();
						rule = feature.getSettings().getStyles().findRule(selectorName);
						if (rule != null && StringUtils.isEmpty(rule.getProperty("font-family")))
						{
							rule.setProperty("font-family", fontFamily);
						}
					}
				}
			}
		}
	}
		
	/**
	 * Called by readFilename for a file inside an audio element; the cursors set by startAudio
	 * decide the target, and nothing happens when neither is set.
	 */
	private void configureAudioSection(String value)
	{
		// Filling in the default source first lets sourceKind resolve a real asset kind instead of
		// NONE when src was absent.
		ensureDefaultSrc();
		if (this.currentChapter != null)
		{
			AudioFile target = createAudioTarget();
			configureAudio(target, value);
		}
		else if (this.currentAudio != null)
		{
			this.currentAudio.setSource(this.audioSource);
			this.currentAudio.setKind(sourceKind());
			this.currentAudio.setLength(this.length);
			// The file value is stored as the plain key and the obf attribute as the second key;
			// for the default audio the file name goes through setKey rather than setFileName.
			this.currentAudio.setKey(value, false);
			this.currentAudio.setKey(this.obfuscationKey, true);
		}
	}

	/**
	 * Only acts when the file element had a ref attribute; the matching audio section of the
	 * current book gets the file, and sectionRef is kept so a later text element can name that
	 * section.
	 */
	private void linkAudioSection(String url)
	{
		ensureDefaultSrc();
		if (StringUtils.hasText(this.referenceId))
		{
			AudioSection section = this.currentBook.getAudioSections().find(this.referenceId);
			AudioFile target = section.getAudio();
			configureAudio(target, url);
			this.sectionRef = section;
		}
	}

	private void setCurrentBookText(String value)
	{
		if (currentBook != null)
		{
			currentBook.setPrimaryUrl(value);
		}
	}

	/**
	 * A file element with an id gives the chapter its own identified audio file and switches the
	 * book to one file per phrase; without an id the chapter's default audio is used.
	 */
	private AudioFile createAudioTarget()
	{
		if (StringUtils.hasText(this.currentId))
		{
			AudioFile audio = currentChapter.getAudioFile();
			audio.setId(this.currentId);
			ensureFilePerPhrase();
			return audio;
		}
		return currentChapter.getDefaultAudio();
	}
	
	/**
	 * Both cursors are reset first, so audio from an earlier element can never receive this
	 * element's file.
	 */
	private void startAudio(Attributes atts)
	{
		this.currentChapter = null;
		this.currentAudio = null;
		if (this.currentBook != null)
		{
			String parent = getParentElement();
			// Under audio-files the book's default audio file (keyed by "") is the target and no
			// chapter is chosen.
			if (StringUtils.hasText(parent) && parent.equals("audio-files"))
			{
				// Default audio source of the book
				this.currentAudio = this.currentBook.getAnnotations().getAudioFile("");
				return;
			}

			// A chapter attribute overrides the current chapter number
			int number = this.chapterNumber;
			String chapterNumber = atts.getValue("chapter");
			if (chapterNumber != null)
			{
				// Example: after a page with num="4", an audio element with chapter="7" selects
				// section 7; without the attribute it selects section 4.
				number = StringUtils.toInt(chapterNumber);
			}
			if (number >= 0)
			{
				this.currentChapter = this.currentBook.getSection(number);
				// chapterSeen is set whenever a non-negative number is used, even before the
				// section is checked.
				this.chapterSeen = true;
			}

			// Set background
			if (this.currentChapter != null)
			{
				String background = atts.getValue("background");
				if (background != null)
				{
					this.currentChapter.setBackground(BackgroundType.fromValue(background));
				}
			}
			// Duration
			if (this.currentChapter != null)
			{
				String duration = atts.getValue("duration");
				if (duration != null)
				{
					this.currentChapter.setDuration(duration);
				}
			}
		}
		else
		{
			// Project audio source
			this.currentAudio = getProject().getAudioSources().getAudioFile("");
		}
	}

	/**
	 * Without an id attribute nothing changes and currentBook keeps its previous value.
	 */
	private void startBook(Attributes atts)
	{
		String bookId = atts.getValue("id");
		if (bookId != null)
		{
			currentBook = currentBible.getOrCreatePublication(bookId);
			// Set the book type
			String type = atts.getValue("type");
			if (type != null)
			{
				Mode typeValue = Mode.fromValue(type);
				currentBook.setMode(typeValue);
			}
			else
			{
				// Default type
				currentBook.setMode(Mode.DEFAULT);
			}
			// Bloom book
			String converted = atts.getValue("bloom");
			if (converted != null)
			{
				// The bloom-id subtitle is read only when bloom parses as true; a true value also
				// sets bloomEnabled for endDocument.
				boolean value = StringUtils.parseBoolean(converted, false);
				currentBook.setConverted(value);
				if (value)
				{
					bloomEnabled = true;
					// Bloom ID
					String uid = atts.getValue("bloom-id");
					if (uid != null)
					{
						currentBook.setSubtitle(uid);
					}
				}
			}
			// Group
			String group = atts.getValue("group");
			if (group != null)
			{
				currentBook.setFileName(group);
			}
			// Subgroup
			String conformity = atts.getValue("subgroup");
			if (conformity != null)
			{
				currentBook.setBookSlug(conformity);
			}
			// ContentFormat
			String format = atts.getValue("format");
			if (format != null)
			{
				// Any format value other than "html" (in any letter case) gives SFM; e.g. "usfm"
				// becomes SFM.
				Format value = Format.SFM;
				if (format.equalsIgnoreCase("html"))
					value = Format.HTML;
				currentBook.setFormat(value);
			}
			//Source type
			String sourceType = atts.getValue("source-type");
			if (StringUtils.hasText(sourceType))
			{
				currentBook.setPlatform(Platform.fromValue(sourceType));
			}
		}
	}

	/**
	 * Creates a collection through project.addBook and makes it the current collection, so the
	 * style elements after it write into its style info.
	 */
	private void startBible(Attributes atts)
	{
		String bibleId = atts.getValue("id");
		currentBible = project.addBook(bibleId);
		String id = atts.getValue("bibleId");
		// The numeric bibleId attribute is parsed with 0 as the default.
		int bookBId = StringUtils.toIntOrDefault(id, 0);
		currentBible.setBibleId(bookBId);

		// Language name
		String languageName = atts.getValue("lang");
		if (StringUtils.hasText(languageName))
		{
			currentBible.setLanguage(languageName);
		}
		styleInfo = currentBible.getStyleInfo();
	}

	/**
	 * Expects an enclosing layout element to have set layout; a missing type attribute gives
	 * ContentSection.MAIN.
	 */
	private void startLayout(Attributes atts)
	{
		String name = atts.getValue("id");
		String type = atts.getValue("type");
		if (name != null)
		{
			ContentSection _type = type != null ? ContentSection.fromKey(type) : ContentSection.MAIN;
			// An entry given by id is kept only when the project already has a collection with
			// that name.
			if (project.hasBookNamed(name))
			{
				layout.getEntries().addEntry(_type, name);
			}
		}
		else
		{
			// Store the entry and resolve the name at the end of the document
			name = atts.getValue("name");
			if (name != null)
			{
				ContentSection _type = type != null ? ContentSection.fromKey(type) : ContentSection.MAIN;
				// An entry given by name is always added; endDocument later replaces its text with
				// the collection's title when findBible finds one.
				ContentEntry entry = layout.getEntries().addEntry(_type, name);
				pendingLayouts.add(entry);
			}
		}
	}

	/**
	 * Registers or fetches the style named by the marker; character styles get the character and
	 * inline flags, paragraph styles the paragraph flag, and other types keep their flags.
	 */
	private void startStyleMarker(Attributes atts)
	{
		String name = atts.getValue("name");
		String type = atts.getValue("type");
		if (name != null && type != null)
		{
			StyleType styleType = StyleType.fromValue(type);
			StyleDefinition item = app.getStyleRegistry().getOrCreate(name, styleType);
			switch (styleType)
			{
				case CHARACTER_STYLE:
					item.setFlags(EnumSet.of(StyleFlag.CHARACTER_STYLING, StyleFlag.INLINE));
					break;
				case PARAGRAPH_STYLE:
					item.setFlags(EnumSet.of(StyleFlag.PARAGRAPH));
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Compares against the root element's label, so it is true only when the whole document is a
	 * book-details document.
	 */
	private boolean isBookDetailsElement()
	{
		return currentElement == XmlLabel.BOOK_DETAILS;
	}

	private boolean isBookElement(String parent)
	{
		return (XmlLabel.BOOK.matches(parent) || XmlLabel.BOOK_DETAILS.matches(parent)
				|| XmlLabel.BOOK_TAB.matches(parent));
	}

	private void mergeNotice(MetadataList metadata, String targetKey, String sourceKey)
	{
		String source = metadata.getText(sourceKey);
		if (StringUtils.hasText(source))
		{
			MetadataItem target = metadata.findItem(targetKey);
			if (target != null)
			{
				String text = target.getText() + "\n\n" + source;
				metadata.setText(targetKey, text);
			}
			else
			{
				// The target does not exist. Just add it
				metadata.setText(targetKey, source);
			}
		}
		metadata.removeItem(sourceKey);
	}

	private void removeSetting(String key)
	{
		// Removes the setting as an app-level setting 
		// and sets it on all book collections of the project
		Catalog catalog = app.getCatalog();
		// A feature not at app level leaves everything unchanged; with no collections the feature
		// is only removed.
		Feature feature = catalog.findFeature(key);
		if (feature != null)
		{
			for (Object projectBible : project.getBooks())
			{
				Bible bible = (Bible)projectBible;
				bible.getCatalog().setValue(feature.getName(), feature.getValue());
			}
			catalog.remove(feature);
		}
	}

	private void applyCopyrightNotices()
	{
		// Merge the license texts into the copyright texts of each book collection
		for (Object item : getProject().getBooks())
		{
			Bible bible = (Bible)item;
			MetadataList metadata = bible.getMetadata();
			mergeNotice(metadata, "copyright-text", "license-text");
			mergeNotice(metadata, "copyright-audio", "license-audio");
			mergeNotice(metadata, "copyright-images", "license-images");
		}
	}


	/**
	 * Adds class selectors of the style list that the registry lacks; selectors containing a space
	 * are skipped.
	 */
	private void registerCustomStyles()
	{
		// Add the class styles of the style list that are missing from the style registry
		StyleRegistry registry = getProject().getSettings().getStyleRegistry();
		ArrayList list = getAppSettings().getStyleList();
		for (Object styleItem : list)
		{
			CssStyle style = (CssStyle)styleItem;
			if (style.isClassSelector())
			{
				String name = style.getSelector();
				if (!name.contains(" "))
				{
					// Only simple selectors are handled
					name = name.replace("div.", "").replace("span.", "").replace(".", "");
					if (!registry.hasStyle(name))
					{
						switch (style.getType())
						{
							case CHARACTER_STYLE:
								registry.addStyle(name, StyleType.CHARACTER_STYLE, EnumSet.of(StyleFlag.CHARACTER_STYLING, StyleFlag.INLINE));
								break;
							case PARAGRAPH_STYLE:
								registry.addStyle(name, StyleType.PARAGRAPH_STYLE, EnumSet.of(StyleFlag.PARAGRAPH));
								break;
							default:
								break;
						}
					}
				}
			}
		}
	}

	
	/**
	 * Skipped for book-details documents, because their root label is checked first.
	 */
	private void applyDefaultSettings()
	{
		if (!isBookDetailsElement())
		{
			// Thirteen reference, numeral and footnote settings move from app level onto every
			// collection.
			removeSetting("show-scripture-refs");
			removeSetting("ref-chapter-verse-separator");
			removeSetting("ref-verse-range-separator");
			removeSetting("ref-verse-list-separator");
			removeSetting("ref-chapter-range-separator");
			removeSetting("ref-chapter-list-separator");
			removeSetting("numerals-type");
			removeSetting("show-footnotes");
			removeSetting("footnote-caller-type");
			removeSetting("footnote-caller-symbol");
			removeSetting("show-cross-refs");
			removeSetting("crossref-caller-type");
			removeSetting("crossref-caller-symbol");

			// If no text direction was given,
			// read it from the main styles body selector
			if (!textDirectionSet)
			{
				String value = app.getStyleValue("body", "direction");
				if (StringUtils.hasText(value))
				{
					// Only "RTL" in any letter case gives right-to-left; any other non-empty value
					// gives left-to-right for every collection.
					TextDirection direction = value.equalsIgnoreCase("RTL") ? TextDirection.RIGHT_TO_LEFT : TextDirection.LEFT_TO_RIGHT;
					for (Object projectItem : project.getBooks())
					{
						((Bible)projectItem).getStyleInfo().setTextDirection(direction);
					}
				}
			}

			// Replace the old allow-copy-share and allow-single-pane settings
			// with the new options
			for (Object bibleItem : getProject().getBooks())
			{
				Bible bible = (Bible)bibleItem;
				Catalog catalog = bible.getCatalog();
				if (catalog.hasFeature("bc-allow-copy-share"))
				{
					// One old flag fans out to three new ones with the same value, and the old
					// flag is removed so the step does nothing on a second pass.
					boolean value = catalog.getBool("bc-allow-copy-share");
					catalog.setBool("bc-allow-copy-text", value);
					catalog.setBool("bc-allow-share-text", value);
					catalog.setBool("bc-allow-long-press-select", value);
					catalog.removeFeature("bc-allow-copy-share");
				}
				if (catalog.hasFeature("bc-allow-single-pane"))
				{
					// Negate the value
					catalog.setBool("bc-layout-restricted", !catalog.getBool("bc-allow-single-pane"));
					catalog.removeFeature("bc-allow-single-pane");
				}
			}
		}
	}

	
	private void removeLegacyStrings()
	{
		// Remove obsolete localization strings
		String[] keys = new String[] {
				"Settings_App_Layout_Direction",
				"Settings_App_Layout_Direction_LTR",
				"Settings_App_Layout_Direction_RTL",
				"Settings_App_Layout_Direction_Interface_Language",
				"Settings_App_Layout_Direction_Text",
				"Settings_Text_Display",
				"Settings_Interface",
				"Plans_Setup_Question_Dates",
				"Plans_Setup_Question_Dates_Yes",
				"Plans_Setup_Question_Dates_No",
		}; 
		LocaleBundle bundles = getAppSettings().getPreferences();
		for (String key : keys)
		{
			bundles.removeEntry(key);
		}
	}
	
	
	/**
	 * Runs only in simple mode, and on each collection drops a left or right footer property whose
	 * value is a direction word ("RTL" or "LTR" in any case); values such as "10px" are kept.
	 */
	private void cleanFooterDirection()
	{
		if (getProject().isSimpleMode())
		{
			for (Object model : getProject().getBooks())
			{
				Bible book = (Bible)model;
				ThemeSettings styleInfo = book.getStyleInfo();
				CssRule rule = styleInfo.getStyles().findRule("div.footer");
				if (rule != null)
				{
					String value = rule.getProperty("left");
					if (value != null && (value.equalsIgnoreCase("RTL") || value.equalsIgnoreCase("LTR")))
					{
						rule.removeProperty("left");
					}
					value = rule.getProperty("right");
					if (value != null && (value.equalsIgnoreCase("RTL") || value.equalsIgnoreCase("LTR")))
					{
						rule.removeProperty("right");
					}
				}
			}
		}
	}
	
	
	/**
	 * Outside simple mode, each of the eleven interface selectors gets a font family through
	 * applyFontFamily if it has none.
	 */
	private void applyUiFonts()
	{
		// Give these interface selectors a default font family
		if (!project.isSimpleMode())
		{
			applyFontFamily("ui.selector.book");
			applyFontFamily("ui.selector.chapter");
			applyFontFamily("ui.button.book-list");
			applyFontFamily("ui.button.book-grid");
			applyFontFamily("ui.text.book-group-title");
			applyFontFamily("ui.button.chapter-number");
			applyFontFamily("ui.button.chapter-intro");
			applyFontFamily("ui.button.verse-number");
			applyFontFamily("ui.song.number");
			applyFontFamily("ui.song.title");
			applyFontFamily("ui.search.entry-text");
		}
	}


	/**
	 * Copies the latest file attributes onto the audio file; the key is set only when obf was
	 * given, so an existing key is not replaced by an empty one.
	 */
	private void configureAudio(AudioFile audio, String url)
	{
		audio.setLength(this.length);
		audio.setFileSize(this.fileSize);
		audio.setVolume(this.volume);
		audio.setSource(this.audioSource);
		audio.setKind(sourceKind());
		audio.setFileName(url);
		if (StringUtils.hasText(this.obfuscationKey))
		{
			audio.setKey(this.obfuscationKey, true);
		}
	}

	/**
	 * Called for audio that has an id; books already in FILE_PER_PHRASE are left as they are.
	 */
	private void ensureFilePerPhrase()
	{
		// Audio with an ID uses a file per phrase
		if (currentBook != null && currentBook.getOutputMode() != OutputMode.FILE_PER_PHRASE)
		{
			currentBook.setOutputMode(OutputMode.FILE_PER_PHRASE);
		}
	}

	/** The kind of the audio source read last, NONE when the app definition has no such source. */
	private AssetKind sourceKind()
	{
		Asset asset = app.getAssets().findAsset(this.audioSource);
		return asset != null ? asset.getKind() : AssetKind.NONE;
	}

	/**
	 * readFilename clears audioSource after every file, so each file element without src falls
	 * back to the default on its own.
	 */
	private void ensureDefaultSrc()
	{
		// Fall back to the default asset source
		if (StringUtils.isEmpty(this.audioSource))
		{
			this.audioSource = app.getAssets().getDefaultId();
		}
	}


	@Override
	protected void prepareSettings()
	{
		// The superclass runs first, then these strings are removed from the project's
		// preferences; the button strings go only when the app has media features.
		super.prepareSettings();
		// Remove some localization strings from the app settings
		AppSettings app = project.getSettings();
		LocaleBundle strings = app.getPreferences();
		strings.removeEntry("Notification_Daily_Reminder_Text");
		strings.removeEntry("Settings_Glossary_Links");
		if (app.hasMediaFeatures())
		{
			strings.removeEntry("Button_Read");
			strings.removeEntry("Button_Listen");
			strings.removeEntry("Button_Create_Image");
		}
	}

	@Override
	protected void applyProjectKind(ProjectKind aType)
	{
		super.applyProjectKind(aType);
		// SAB settings read as RAB get the RAB defaults
		if (bibleType != null && bibleType == ProjectKind.SAB && aType == ProjectKind.RAB)
		{
			SettingsDefaults.resetDefaults(project.getSettings(), ProjectKind.RAB);
		}
	}

	@Override
	protected void readSetting(String tag, String value)
	{
		// The section name picks the target, and the first matching branch wins.
		super.readSetting(tag, value);
		String element = getSectionName();
		if(element.equals("main"))
		{
			// App settings
			if(tag.equals("input-buttons"))
			{
				// Inside "main", input-buttons has its own setter and every other tag becomes an
				// app value.
				app.setInputButtons(value);
			}
			else
			{
				app.setValue(tag, value);
			}
		}
		else if (element.equals("bc") && currentBible != null)
		{
			// Book collection (BC) settings
			currentBible.getCatalog().setValue(tag, value);
		}
		else if(element.equals("epub"))
		{
			app.getEpubSettings().setValue(tag, value);
		}
		else if(element.equals("layout") && layout != null)
		{
			layout.getSettings().setValue(tag, value);
		}
		else if (element.equals("contents"))
		{
			// Contents screens settings
			project.getContentCache().getCatalog().setValue(tag, value);
		}
		else if (element.equals("plans"))
		{
			// Reading plan settings
			project.getPlans().getSettings().setValue(tag, value);
		}
		else if(element.equals("resource") && resourceCollection != null)
		{
			// Resource collection settings
			resourceCollection.getSettings().setValue(tag, value);
		}
		else if (element.equals("resources"))
		{
			// Resources settings
			project.getResourceCollections().getEntries().setValue(tag, value);
		}
		else if(element.equals("landatro"))
		{
			// LandaTro settings
			project.getTabState().getSettings().setValue(tag, value);
		}
		else if (element.equals("assistant"))
		{
			// Assistant settings
			project.getContentStore().getSettings().setValue(tag, value);
		}
		else if (element.equals("ai-provider") && aiProvider != null)
		{
			// AI provider settings
			aiProvider.getFeatures().setValue(tag, value);
		}
		else if (element.equals("security"))
		{
			// PIN and expiry policy
			app.getSecurity().setValue(tag, value);
		}
		else if (element.equals("access"))
		{
			// User access (registration, access codes)
			app.getAccessConfig().setValue(tag, value);
		}
		else if (element.equals("analytics"))
		{
			// Analytics values are written into the app's book defaults.
			app.getBookDefaults().setValue(tag, value);
		}
		else if (element.equals("deep-links"))
		{
			// Deep links: whether links open the app and the link prefixes it answers to
			if (tag.equals("deep-link-prefix"))
			{
				project.getSettings().getDeepLinks().addPrefix(value);
			}
			else if (tag.equals("deep-links"))
			{
				// Only the exact string "true" enables deep links, so "TRUE" or "1" disables them.
				project.getSettings().getDeepLinks().setEnabled("true".equals(value));
			}
			else if (tag.equals("share-link-domain"))
			{
				// Shared verses end with a link to them there (ScriptureReader.buildShareLink)
				project.getSettings().getLinkConfig().setEnabled(true);
				// Each share-link-domain value adds another entry and also turns the link config
				// on.
				project.getSettings().getLinkConfig().getEntries().add(new ConfigEntry(ConfigKey.BRANCH_LINK_DOMAIN, value));
			}
		}
		else
		{
			// Settings from any section not listed above reach a book only while one is open, and
			// are otherwise dropped.
			if (this.currentBook != null)
			{
				// Quiz settings go to the media index only for a book in quiz mode; in any other
				// book a "quiz" section is stored as ordinary book notes.
				if (this.currentBook.isQuizMode() && element.equals("quiz"))
				{
					// Special settings for a quiz
					this.currentBook.getMediaIndex().getSettings().setValue(tag, value);
				}
				else
				{
					// Book-scoped settings
					this.currentBook.getNotes().setValue(tag, value);
				}
			}
		}
	}

	@Override
	protected void readFileAttributes(Attributes atts)
	{
		super.readFileAttributes(atts);
		// Every call overwrites all eight file fields, so an absent attribute becomes null or its
		// default instead of keeping an earlier file's value.
		this.currentId = atts.getValue("id");
		this.audioSource = atts.getValue("src");
		this.referenceId = atts.getValue("ref");

		String value = atts.getValue("len");
		if (StringUtils.isInteger(value))
		{
			this.length = StringUtils.toInt(value);
		}
		else
		{
			this.length = 0;
		}

		value = atts.getValue("size");
		if (StringUtils.isInteger(value))
		{
			this.fileSize = StringUtils.toLong(value);
		}
		else
		{
			this.fileSize = 0;
		}

		value = atts.getValue("volume");
		if (StringUtils.isInteger(value))
		{
			// Example: volume="80" gives 80, while volume="loud" or no attribute gives 100.
			this.volume = StringUtils.toInt(value);
		}
		else
		{
			this.volume = 100;
		}
		this.obfuscationKey = atts.getValue("obf");
	}

	@Override
	protected void startRawText(String tag)
	{
		// Inside the assistant, raw text goes to the assistant settings
		if (this.assistantSettings != null)
		{
			// rawText is the superclass field for raw text, aimed here at the assistant's text
			// while an assistant element is open.
			this.rawText = this.assistantSettings.getText();
		}
		else
		{
			super.startRawText(tag);
		}
	}

	public ScriptureReader getProject()
	{
		return project;
	}

	@Override
	protected void elementEnd(String tag, String value)
	{
		super.elementEnd(tag, value);
		// Nested contents items are tracked one level deep: with item B inside A, closing B makes
		// A current again and clears contentsParent, and closing A leaves no current item.
		if (tag.equals("contents-item"))
		{
			contentsItem = contentsParent;
			contentsParent = null;
		}
		else if (tag.equals("contents-screen"))
		{
			contentsScreen = null;
		}
		XmlLabel label = XmlLabel.fromTag(tag);
		// The cases are label ordinals
		switch (label.ordinal())
		{
			case 18:
				// End of a book collection
				currentBible = null;
				styleInfo = null;
				return;
			case 1:
				// The inline close tags here and below append the element's inner text plus the
				// close tag to textBuffer; the matching start in elementStart already added the
				// open tag.
				textBuffer = textBuffer + value + "</a>";
				closeInlineTag();
				return;
			case 8:
				assistantSettings = null;
				return;
			case 7:
				// The flag read at the start of the key element decides whether the value is
				// stored as an encrypted or a plain key, and it is reset so the next key defaults
				// to plain.
				if (appKeyEncrypted)
				{
					project.getTabState().setEncryptedKey(value);
				}
				else
				{
					project.getTabState().setPlainKey(value);
				}
				appKeyEncrypted = false;
				return;
			case 9:
				currentChapter = null;
				return;
			case 2:
				textBuffer = textBuffer + value + "</b>";
				closeInlineTag();
				return;
			case 15:
				// Fills the current chapter's audio from the latest file attributes, as
				// configureAudio does, with the element text as file name and the default source
				// when src was empty.
				if (this.currentChapter != null)
				{
					AudioFile audio = this.currentChapter.getAudio();
					audio.setLength(this.length);
					audio.setFileSize(this.fileSize);
					audio.setVolume(this.volume);
					audio.setFileName(value);
					if (StringUtils.hasText(this.obfuscationKey))
					{
						audio.setKey(this.obfuscationKey, true);
					}
					if (StringUtils.isEmpty(this.audioSource))
					{
						this.audioSource = app.getAssets().getDefaultId();
					}
					audio.setSource(this.audioSource);
					audio.setKind(sourceKind());
				}
				return;
			case 47:
				layout = null;
				return;
			case 53:
			{
				// The parent element decides where a name goes: book name, an extra book name, the
				// current task (whose text target is dropped here), or the radio station.
				String parent = getParentElement();
				if (parent.equals("book"))
				{
					if (currentBook != null)
					{
						currentBook.setBookName(value);
					}
					return;
				}
				if (parent.equals("additional-names"))
				{
					currentBook.getExtraItems().add(value);
					return;
				}
				if (this.contextFilter != null)
				{
					this.textTarget = null;
					return;
				}
				if (parent.equals("radio-station") && this.radioStation != null)
				{
					this.radioStation.setName(value);
				}
				return;
			}
			case 56:
				currentPlan = null;
				return;
			case 63:
				// Assistant text is written only if none is set yet, and then control breaks out
				// so the value also becomes the current book's page label.
				if (!this.assistantSettings.isSet())
				{
					this.assistantSettings.setText(value);
				}
				break;
			case 77:
				textOwner = null;
				textTarget = null;
				if (resourceCollection != null)
				{
					resourceCollection.setText(value);
				}
				return;
			case 4:
				textBuffer = textBuffer + value + "</u>";
				closeInlineTag();
				return;
			case 17:
				// End of a book
				if (currentBook != null)
				{
					if (!project.isSimpleMode())
					{
						fillDefaultPages();
					}
					// A picture story with a single item and no output mode uses a single file
					if (currentBook.isPictureStoryMode() && currentBook.countActiveItems() == 1
							&& currentBook.getOutputMode() == OutputMode.NONE)
					{
						currentBook.setOutputMode(OutputMode.SINGLE_FILE);
					}
					// Each audio section of the book knows its collection and its book
					for (Object section : currentBook.getSections())
					{
						((ParseContext) section).setOwner(currentBible.getId(), currentBook);
					}
					currentBook = null;
					styleInfo = null;
				}
				return;
			case 19:
				if (currentBible != null)
				{
					// An empty or missing lang stores the name, abbreviation or description under
					// LocaleEntry.DEFAULT_LANGUAGE.
					String key = StringUtils.hasText(language) ? language : LocaleEntry.DEFAULT_LANGUAGE;
					currentBible.getNames().addText(key, value);
				}
				return;
			case 20:
				if (currentBible != null)
				{
					String key = StringUtils.hasText(language) ? language : LocaleEntry.DEFAULT_LANGUAGE;
					currentBible.getAbbreviations().addText(key, value);
				}
				return;
			case 21:
				if (currentBible != null)
				{
					String key = StringUtils.hasText(language) ? language : LocaleEntry.DEFAULT_LANGUAGE;
					currentBible.getDescriptions().addText(key, value);
				}
				return;
			case 40:
				if (assistantSettings != null)
				{				
					// Inside the assistant the footer text went to the assistant's own footer, so
					// only the target is cleared.
					textTarget = null;
					return;
				}
				if (language != null)
				{
					// Unescape the newlines
					textBuffer = textBuffer + value;
					// The literal two-character sequence backslash-n becomes a real newline; e.g.
					// "Line1\nLine2" as written in the file ends up as two lines. The footer goes
					// to the book if one is open, else to the collection.
					String text = textBuffer.replace("\\n", "\n");
					if (currentBook != null)
					{
						currentBook.getFooter().putText(language, text);
						return;
					}
					if (currentBible != null)
					{
						currentBible.getFooter().putText(language, text);
						return;
					}
				}
				return;
			case 42:
				textOwner = null;
				textTarget = null;
				return;
			case 3:
				textBuffer = textBuffer + value + "</i>";
				closeInlineTag();
				return;
			case 59:
				aiProvider = null;
				return;
			case 60:
				radioStation = null;
				return;
			case 61:
				resourceCollection = null;
				return;
			case 70:
				currentTabType = null;
				return;
			case 71:
				contextFilter = null;
				return;
			case 72:
				taskList = null;
				return;
			case 5:
				if (currentBook != null)
				{
					currentBook.setTitle(value);
				}
				return;
			case 6:
				if (aiProvider != null)
				{
					aiProvider.setApiKey(value);
				}
				return;
			case 30:
				if (aiProvider != null)
				{
					aiProvider.setClientId(value);
				}
				return;
			case 31:
				if (aiProvider != null)
				{
					aiProvider.setClientSecret(value);
				}
				return;
			case 11:
				if (currentBook != null)
				{
					currentBook.setShortTitle(value);
				}
				return;
			case 12:
				sectionRef = null;
				return;
			case 24:
				if (currentBook != null)
				{
					currentBook.setSecondaryLabel(value);
				}
				return;
			case 28:
				if (currentBible != null)
				{
					LocalizedName item = new LocalizedName();
					item.setName(value);
					currentBible.addLocalizedName(item);
				}
				return;
			case 34:
				if (this.contentSink != null)
				{
					this.contentSink.setValue(value);
				}
				return;
			case 35:
				project.getAudioSections().add(value);
				return;
			case 39:
				if (StringUtils.hasText(value))
				{
					// Font names go to the open book's layout font list, or else to the
					// collection's font list.
					FontList fontList = currentBook != null ? currentBook.getLayout() : currentBible.getFontList();
					fontList.getFonts().add(value);
				}
				return;
			case 41:
				if (currentBook != null)
				{
					currentBook.setFileName(value);
				}
				return;
			case 43:
				// The text goes to the first open owner in this order: chapter section, referenced
				// audio section, picture-story media at chapterNumber, plan artwork, radio
				// station.
				if (this.currentChapter != null)
				{
					this.currentChapter.setText(value);
					return;
				}
				if (this.sectionRef != null)
				{
					this.sectionRef.setName(value);
					return;
				}
				if (currentBook != null && currentBook.isPictureStoryMode())
				{
					currentBook.getOrCreateMedia(this.chapterNumber).setText(value);
					return;
				}
				if (this.currentPlan != null)
				{
					this.currentPlan.getArtwork().setText(value);
					return;
				}
				if (this.radioStation != null)
				{
					this.radioStation.setText(value);
				}
				return;
			case 58:
				if (this.contextFilter != null)
				{
					this.contextFilter.setTaskText(value);
				}
				return;
			// Breaks rather than returns, so this value becomes the current book's page label.
			case 64:
				break;
			case 65:
				if (currentBook != null)
				{
					currentBook.setLanguageName(value);
				}
				return;
			case 66:
			{
				String parent = getParentElement();
				// The fallback URL is accepted only directly under a book or book-tab element.
				if (!parent.equals("book") && !parent.equals("book-tab"))
				{
					return;
				}
				if (currentBook != null)
				{
					currentBook.setFallbackUrl(value);
				}
				return;
			}
			case 67:
				if (this.radioStation != null)
				{
					this.radioStation.setUrl(value);
				}
				return;
			case 69:
				if (currentBook != null)
				{
					currentBook.setBookSlug(value);
				}
				return;
			case 76:
				if (this.currentChapter != null)
				{
					this.currentChapter.setCaption(value);
				}
				return;
			default:
				return;
		}
		// Only the cases that break instead of return reach this point.
		if (currentBook != null)
		{
			currentBook.setPageLabel(value);
		}
	}

	@Override
	protected void elementStart(String tag, Attributes atts)
	{
		super.elementStart(tag, atts);
		XmlLabel label = XmlLabel.fromTag(tag);

		// Only the first element seen sets this, so it records the document root.
		if (this.currentElement == null)
		{
			this.currentElement = label;
		}
		// Contents, feed and menu elements are handled by tag name for every element, before and
		// independent of the label switch.
		startContents(tag, atts);
		startMenuItem(tag, atts);
		switch (label)
		{
			case BOOKS:
				startBible(atts);
				break;

			case BOOK_COLLECTION_NAME:
			case BOOK_COLLECTION_ABBREV:
			case BOOK_COLLECTION_DESCRIPTION:
				language = atts.getValue("lang");
				break;

			case A:
			{
				String url = atts.getValue("href");
				// The pending text before the inline tag is moved into textBuffer first, so text
				// and markup stay in document order.
				textBuffer = textBuffer + getPendingText() + "<a href=\"" + url + "\">";
				break;
			}
			case B:
				textBuffer = textBuffer + getPendingText() + "<b>";
				break;
			case I:
				textBuffer = textBuffer + getPendingText() + "<i>";
				break;
			case U:
				textBuffer = textBuffer + getPendingText() + "<u>";
				break;
			case BOOK:
				startBook(atts);
				break;

			case BOOK_TAB:
			{
				// A book tab needs an open book and collection; the tab's publication then becomes
				// currentBook, so the elements after it fill the tab.
				String bookId = currentBook.getBookId();
				String type = atts.getValue("type");
				currentBook = currentBible.getBookTabs(bookId).getOrCreate(type);
				// ContentFormat
				String format = atts.getValue("format");
				if (format != null)
				{
					Format value = Format.SFM;
					if (format.equalsIgnoreCase("html"))
						value = Format.HTML;
					currentBook.setFormat(value);
				}
				//Source type
				String sourceType = atts.getValue("source-type");
				if (StringUtils.hasText(sourceType))
				{
					currentBook.setPlatform(Platform.fromValue(sourceType));
				}
				break;
			}

			case IMAGE_MOTION:
			{
				String start = atts.getValue("start");
				String end = atts.getValue("end");
				// Motion is added only when both start and end are present, to the media of the
				// last page number read.
				if (start != null && end != null)
				{
					ImageMotion motion = new ImageMotion(start, end);
					currentBook.getOrCreateMedia(this.chapterNumber).addMotion(motion);
				}
				break;
			}

			case AUDIO_CHAPTERS:
			{
				String value = atts.getValue("value");
				if (value != null)
				{
					currentBook.setAudioChapters(value);
				}
				break;
			}

			case MARKER:
				startStyleMarker(atts);
				break;

			case RADIO_STATION:
			{
				String id = atts.getValue("id");
				if (StringUtils.hasText(id))
				{
					radioStation = project.getRadioStations().find(id);
					// A station met for the first time is added to the app's stations.
					if (radioStation == null)
					{
						radioStation = new RadioStation(id);
						project.getRadioStations().add(radioStation);
					}
				}
				break;
			}

			case LAYOUT_COLLECTION:
				startLayout(atts);
				break;

			case STYLES_INFO:
				// Inside a book its own settings are targeted; outside a book the collection's
				// style info is, and with neither styleInfo keeps its value.
				if (currentBook != null)
				{
					// Get the book settings
					styleInfo = currentBook.getSettings();
				}
				else if (currentBible != null)
				{
					styleInfo = currentBible.getStyleInfo();
				}
				break;

			case PORTIONS:
				if (currentBook != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						currentBook.setExplicitPageRange(value);
						// The portions are also the chapters selected for the book
						currentBook.setSelectedPages(value);
					}
				}
				break;

			case BOOKSHELF:
				if (currentBible != null)
				{
					String id = atts.getValue("id");
					if (id != null)
					{
						currentBible.setShelfId(id);
					}
				}
				break;

			case CHAPTER_NUMBERS:
			{
				String value = atts.getValue("value");
				if (StringUtils.hasText(value))
				{
					currentBook.setChapterNumbers(value);
				}
				break;
			}

			case PAGE:
			{
				String chapterNumberValue = atts.getValue("num");
				// chapterNumber changes only for an integer num; a char attribute then sets the
				// character on that page's media.
				if (StringUtils.isInteger(chapterNumberValue))
				{
					this.chapterNumber = StringUtils.toInt(chapterNumberValue);

					String cast = atts.getValue("char");
					if (StringUtils.hasText(cast))
					{
						currentBook.getOrCreateMedia(chapterNumber).setCharacter(cast);
					}
				}
				break;
			}

			// Only applies inside a task; other type values are ignored.
			case BOOK_CONTEXT:
			{
				String contextName = atts.getValue("type");
				String contextValue = atts.getValue("value");
				if (contextName != null)
				{
					if (this.contextFilter != null)
					{
						if (contextName.equals("include-groups"))
						{
							this.contextFilter.setTestaments(contextValue);
						}
						else if (contextName.equals("include-books"))
						{
							this.contextFilter.setIncludes(contextValue);
						}
						else if (contextName.equals("exclude-books"))
						{
							this.contextFilter.setExcludes(contextValue);
						}
						else if (contextName.equals("include-book-collections"))
						{
							// Add each existing book collection to the filter
							includeBookCollections(contextValue);
						}
					}
				}
				break;
			}

			case CONTEXT:
				if (this.contextFilter != null)
				{
					String contextValue = atts.getValue("value");
					if (StringUtils.hasText(contextValue))
					{
						// The value is split on '|' and each part is converted by
						// ReferenceScope.fromValue and appended, so scopes from earlier elements
						// are kept.
						List<String> scopeItems = StringUtils.split(contextValue, '|');
						for (String item : scopeItems)
						{
							this.contextFilter.getScopes().add(ReferenceScope.fromValue(item));
						}
					}
				}
				break;

			case LAYOUT:
			{
				String mode = atts.getValue("mode");
				if (mode != null)
				{
					DataSource modeValue = DataSource.fromValue(mode);
					// A mode with no matching layout leaves layout null, which makes startLayout
					// and the "layout" settings branch skip their work.
					this.layout = app.getLayoutSettings().findLayout(modeValue);
					if (this.layout != null)
					{
						String enabled = atts.getValue("enabled");
						if (enabled != null)
						{
							// Boolean.parseBoolean gives true only for "true" in any letter case;
							// anything else disables the layout.
							this.layout.setEnabled(Boolean.parseBoolean(enabled));
						}
					}
				}
				break;
			}

			case LAYOUTS:
			{
				String dafaultLayout = atts.getValue("default");
				if (dafaultLayout != null)
				{
					DataSource modeValue = DataSource.fromValue(dafaultLayout);
					app.getLayoutSettings().setDefaultLayout(modeValue);
				}
				break;
			}

			case VERSE_NUMBER_STYLE:
				if (styleInfo != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						styleInfo.setVerseNumberStyle(VerseNumberStyle.fromValue(value));
						// This and the style cases below clear the changed flag after each value,
						// so loading leaves styleInfo marked unchanged.
						styleInfo.setChanged(false);		
					}
				}
				break;
				
			case BOOK_TABS:
			{
				String value = atts.getValue("main-type");
				if (StringUtils.hasText(value))
				{
					currentBook.setMainTabType(value);
				}
				break;
			}

			case MODEL:
				if (aiProvider != null)
				{
					String value = atts.getValue("value");
					aiProvider.setModel(value);
				}
				break;

			case PLAN:
			{
				// A plan configuration
				String planId = atts.getValue("id");
				String planDays = atts.getValue("days");
				if (StringUtils.hasText(planId))
				{
					this.currentPlan = getProject().getPlans().getOrCreate(planId);
					this.currentPlan.setDays(StringUtils.toInt(planDays));
				}
				break;
			}

			case TEXT_FONT:
				if (styleInfo != null)
				{
					String value = atts.getValue("family");
					if (StringUtils.hasText(value))
					{
						styleInfo.setTextFont(value);
						styleInfo.setChanged(false);
					}
				}
				break;

			case TEXT_SIZE:
				if (styleInfo != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						int size = StringUtils.toInt(value);
						styleInfo.setTextSize(size);
						styleInfo.setChanged(false);
					}
				}
				break;

			case TEXT_DIRECTION:
				if (styleInfo != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						TextDirection direction = TextDirection.fromValue(value);
						styleInfo.setTextDirection(direction);
						styleInfo.setChanged(false);
						this.textDirectionSet = true;
					}
				}
				break;

			case NUMERAL_SYSTEM:
				if (styleInfo != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						NumeralSystem type = NumeralSystem.fromValue(value);
						styleInfo.setNumeralSystem(type);
						styleInfo.setChanged(false);
					}
				}
				break;

			case LINE_HEIGHT:
				if (styleInfo != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						int size = StringUtils.toInt(value);
						styleInfo.setLineHeight(size);
						styleInfo.setChanged(false);
					}
				}
				break;

			case LANGUAGE_CODE:
				if (styleInfo != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						styleInfo.setLanguageCode(value);
						styleInfo.setChanged(false);
					}
				}
				break;

			case KEYBOARD_ID:
				if (styleInfo != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						styleInfo.setKeyboardId(value);
						styleInfo.setChanged(false);
					}
				}
				break;

			case RESOURCE_COLLECTION:
			{
				// Resource collection configuration
				String id = atts.getValue("id");
				if (StringUtils.hasText(id))
				{
					// The collection stays current so its settings, name, text and styles go to it
					// until its element ends.
					this.resourceCollection = project.getResourceCollections().getOrCreate(id);
					String value = atts.getValue("lang");
					if (StringUtils.hasText(value))
					{
						this.resourceCollection.setLanguage(value);
					}
					value = atts.getValue("code");
					if (StringUtils.hasText(value))
					{
						this.resourceCollection.setCode(value);
					}
				}
				break;
			}

			case RESOURCE_COLLECTION_CONFIG:
			{
				// Resource collection configuration of a book collection
				String id = atts.getValue("id");
				if (StringUtils.hasText(id) && currentBible != null)
				{
					ResourceConfig collection = currentBible.getResourceConfigs().getOrCreate(id);
					String value = atts.getValue("available");
					if (StringUtils.hasText(value))
					{
						// available falls back to true and display to false when their values
						// don't parse.
						collection.setAvailable(StringUtils.parseBoolean(value, true));
					}
					value = atts.getValue("display");
					if (StringUtils.hasText(value))
					{
						collection.setDisplay(StringUtils.parseBoolean(value, false));
					}
				}
				break;
			}

			case ASSISTANT:
			{
				// The assistant configuration
				assistantSettings = getProject().getContentStore();
				String value = atts.getValue("enabled");
				if (StringUtils.hasText(value))
				{
					assistantSettings.setEnabled(StringUtils.parseBoolean(value, true));
				}
				break;
			}

			case ROLE:
			{
				// The assistant default role
				String value = atts.getValue("default");
				// Uses assistantSettings without a null check, so a role element is expected
				// inside an assistant element.
				assistantSettings.setDefaultRole(StringUtils.parseBoolean(value, true));
				break;
			}

			case PROVIDER:
			{
				// An AI provider of the assistant
				String selectedService = atts.getValue("service");
				if (StringUtils.hasText(selectedService))
				{
					AIProviderService _service = AIProviderService.fromString(selectedService);
					// The provider added for the named service becomes current for the model, base
					// URL and ai-provider setting elements that follow.
					aiProvider = project.getContentStore().getProviders().add(_service);
					String value = atts.getValue("enabled");
					if (StringUtils.hasText(value))
					{
						aiProvider.setEnabled(StringUtils.parseBoolean(value, true));
					}
				}
				break;
			}

			case TASKS:
				// The assistant task list
				if (this.assistantSettings != null)
				{
					this.taskList = this.assistantSettings.getTasks();
					// Clearing first means the document's task list replaces any tasks already
					// held.
					this.taskList.clear();
				}
				break;

			case TASK:
				// A single assistant task
				if (this.taskList != null)
				{
					// The new task becomes contextFilter, which the name, title, book-context and
					// context elements then fill.
					contextFilter = this.taskList.addTask();
					String value = atts.getValue("enabled");
					if (StringUtils.hasText(value))
					{
						contextFilter.setActive(StringUtils.parseBoolean(value, true));
					}
				}
				break;

			case NAME:
				if (this.contextFilter != null)
				{
					textTarget = this.contextFilter.getName();
				}
				break;

			case FOOTER:
				if (assistantSettings != null)
				{
					String value = atts.getValue("type");
					// Only type="chat" selects the chat footer; any other or missing type selects
					// the normal assistant footer.
					if ("chat".equals(value))
					{
						textTarget = assistantSettings.getChatFooter();
					}
					else
					{
						textTarget = assistantSettings.getFooter();
					}
				}
				else
				{
					// Outside the assistant a missing lang becomes "", and textBuffer restarts so
					// this footer's text and inline markup are gathered from empty.
					language = atts.getValue("lang");
					if (language == null)
					{
						// Default language
						language = "";
					}
					textBuffer = "";
				}
				break;

			case HEADING:
				// The assistant heading
				if (this.assistantSettings != null)
				{
					textTarget = assistantSettings.getHeading();
				}
				break;

			case TAB_TYPE:
			{
				String id = atts.getValue("id");
				if (StringUtils.hasText(id))
				{
					currentTabType = app.getTabs().getTab(id);
					// Each tab type is a pane a book can show (ScriptureReader.createPaneList)
					project.getSettings().getPanes().addPane(new Pane(id));
					textTarget = currentTabType.getTabContent();
					// Style type
					String value = atts.getValue("style");
					if (StringUtils.hasText(value))
					{
						TabStyle styleValue = TabStyle.fromValue(value);
						currentTabType.setStyle(styleValue);
					}
					// Tab layout
					value = atts.getValue("layout");
					if (StringUtils.hasText(value))
					{
						TabLayout style = TabLayout.fromValue(value);
						currentTabType.setLayout(style);
					}
				}
				break;
			}

			case BASE_URL:
				// The AI provider base URL
				if (this.aiProvider != null)
				{
					String value = atts.getValue("value");
					if (StringUtils.hasText(value))
					{
						aiProvider.setCustomBaseUrl(value);
					}
				}
				break;

			case BACKGROUND_FILENAME:
				// The background file element's attributes go through readFileAttributes, like any
				// other file element.
				readFileAttributes(atts);
				break;

			case COUNT:
			{
				String countValue = atts.getValue("c");
				if (countValue != null)
				{
					// Integer.parseInt throws NumberFormatException for non-numeric c or i; a
					// missing attribute resets the count or start number to 0.
					int numberOfCharpters = Integer.parseInt(countValue);
					currentBook.setPageCount(numberOfCharpters);
					if (!currentBook.isReady())
					{
						currentBible.setCount(numberOfCharpters);
					}
				}
				else
				{
					currentBook.setPageCount(0);
				}
				String startValue = atts.getValue("i");
				if (startValue != null)
				{
					int startNumber = Integer.parseInt(startValue);
					currentBook.setStartPageNumber(startNumber);
					if (!currentBook.isReady())
					{
						currentBible.setCount(startNumber);
					}
				}
				else
				{
					currentBook.setStartPageNumber(0);
				}
				break;
			}

			case AUDIO:
				startAudio(atts);
				break;

			case TITLE:
				if (this.currentPlan != null)
				{
					textTarget = this.currentPlan.getTitle();
				}
				else if (this.contextFilter != null)
				{
					textTarget = this.contextFilter.getTitle();
				}
				else if (this.contentsItem != null)
				{
					textTarget = this.contentsItem.getTitle();
				}
				else if (this.contentsScreen != null)
				{
					textTarget = this.contentsScreen.getTitleEntry();
				}
				break;

			case APP_KEY:
				appKeyEncrypted = StringUtils.parseBoolean(atts.getValue("encrypted"), false);
				break;
			case EPUB:
				if (currentBook != null)
				{
					contentSink = currentBook.getOptions();
				}
				else if (currentBible != null)
				{
					contentSink = currentBible.getEpubInfo();
				}
				break;

			case AUDIO_STORY_BOOK:
				if (currentBook != null)
				{
					String value = atts.getValue("mode");
					if (value != null)
					{
						OutputMode outputMode = OutputMode.fromValue(value);
						currentBook.setOutputMode(outputMode);
					}
				}
				break;

			case FONT_CHOICE:
			{
				// The font scope
				String scopeId = atts.getValue("type");
				if (scopeId != null)
				{
					FontList fontList = null;
					if (currentBook != null)
					{
						fontList = currentBook.getLayout();
					}
					else
					{
						fontList = currentBible.getFontList();
					}
					// Setting a scope clears the font list, so the font-name elements that follow
					// rebuild it.
					FontScope scope = FontScope.fromKey(scopeId);
					fontList.setFontScope(scope);
					fontList.getFonts().clear();
				}
				break;
			}

			case VERSE_MAPPING:
			{
				String from = atts.getValue("from");
				String to = atts.getValue("to");
				// A mapping is stored only when both from and to have text and a book is open.
				if (currentBook != null && StringUtils.hasText(from) && StringUtils.hasText(to))
				{
					currentBook.getVerseMappings().add(from, to);
				}
				break;
			}

			case FILE:
			{
				// A book file
				String idx = atts.getValue("name");
				if (StringUtils.hasText(idx))
				{
					if (currentBook != null)
					{
						// Load a file obfuscation key
						BookFile file = currentBook.getFiles().getFile(idx);
						String key = atts.getValue("obf");
						if (StringUtils.hasText(key))
						{
							file.setObfuscationKey(key);
						}
						// Load an index path
						String fileIndex = atts.getValue("index");
						if (StringUtils.hasText(fileIndex))
						{
							file.setIndex(fileIndex);
						}
					}
				}
				break;
			}

			default:
				break;
		}
	}

	/**
	 * A contents screen (contents-screen id) and its items (contents-item): link "reference" opens
	 * the passage of its key ("C01|JHN|1"), "screen" the screen of its key, "other" what its
	 * target-type names (about, image, website ...); every attribute is kept as an item setting.
	 */
	private void startContents(String tag, Attributes atts)
	{
		if (tag.equals("contents-screen"))
		{
			contentsScreen = new VerseList(atts.getValue("id"));
			project.getContentCache().getScreens().add(contentsScreen);
		}
		else if (tag.equals("contents-item") && contentsScreen != null)
		{
			// The item open so far becomes the parent, which elementEnd restores when this item
			// closes.
			contentsParent = contentsItem;
			contentsItem = new ContentLink(atts.getValue("key"));
			for (int i = 0; i < atts.getLength(); i++)
			{
				// Every attribute is copied by qualified name, so attributes not handled below
				// remain available as item settings.
				contentsItem.getAttributes().put(atts.getQName(i), atts.getValue(i));
			}
			String link = atts.getValue("link");
			if ("reference".equals(link))
			{
				// Any link value other than "reference" or "other" leaves the item's default link
				// type.
				contentsItem.setLinkType(LinkType.LINK_TO_REFERENCE);
			}
			else if ("other".equals(link))
			{
				contentsItem.setLinkType(LinkType.LINK_TO_OTHER);
			}
			if (StringUtils.hasText(atts.getValue("type")))
			{
				// The type is upper-cased and dashes become underscores, e.g. "foo-bar" becomes
				// FOO_BAR; a value with no matching constant makes ContentType.valueOf throw
				// IllegalArgumentException.
				contentsItem.setType(ContentType.valueOf(atts.getValue("type").toUpperCase().replace('-', '_')));
			}
			contentsItem.setImage(atts.getValue("image"));
			contentsItem.setFeedId(atts.getValue("feed-id"));
			if (atts.getValue("layout-mode") != null)
			{
				ReaderState layoutChange = new ReaderState(DataSource.fromValue(atts.getValue("layout-mode")));
				// The space-separated layout-collections ids become MAIN entries of a new reader
				// state that the item switches to.
				for (String id : StringUtils.split(atts.getValue("layout-collections"), ' ', true))
				{
					layoutChange.getEntries().addEntry(ContentSection.MAIN, id);
				}
				contentsItem.setLayoutChange(layoutChange);
			}
			// A nested item becomes a child of its parent card, while a top-level item is added
			// directly to the screen.
			if (contentsParent != null)
			{
				contentsParent.getChildren().add(contentsItem);
			}
			else
			{
				contentsScreen.addItem(contentsItem);
			}
		}
		else if (tag.equals("feed"))
		{
			currentFeed = new Feed(atts.getValue("id"), atts.getValue("title"));
			project.getFeeds().add(currentFeed);
		}
		else if (tag.equals("feed-item") && currentFeed != null)
		{
			// Feed items are added only while a feed has been opened.
			currentFeed.getItems().add(new FeedItem(atts.getValue("title"), atts.getValue("summary"), atts.getValue("link"),
					atts.getValue("image"), atts.getValue("date")));
		}
		else if (tag.equals("subtitle") && contentsItem != null)
		{
			textTarget = contentsItem.getSubtitle();
		}
	}

	/**
	 * A navigation item (menu-item type="chat" lang="en" title="Chat" data="..."): the drawer's
	 * configured item and, at the same position, the bottom navigation's entry for its section.
	 * The items of a menu-items list of another type are further drawer items (ids from 1000).
	 */
	private void startMenuItem(String tag, Attributes atts)
	{
		if (tag.equals("menu-items"))
		{
			menuItemsType = atts.getValue("type");
		}
		else if (tag.equals("menu-item"))
		{
			// The type is upper-cased and matched by MenuItemType.valueOf, which throws when it
			// names no constant; a missing type attribute throws a NullPointerException.
			MenuItemType type = MenuItemType.valueOf(atts.getValue("type").toUpperCase());
			MenuItemDef item = new MenuItemDef(type);
			item.setValue(ItemField.TITLE, atts.getValue("title"));
			item.setValue(ItemField.DATA, atts.getValue("data"));
			// menuItemsType keeps the type of the latest menu-items element, so items of any list
			// that is not "navigation" go to the extra menu items.
			if (!"navigation".equals(menuItemsType))
			{
				project.getSettings().getExtraMenuItems().add(item);
				return;
			}
			project.getSettings().getNavigationItems().add(item);
			PlaylistSection section = PlaylistSection.DEFAULT;
			// The bottom-navigation section is the one whose enum name equals the item type's
			// name, with DEFAULT when none does.
			for (PlaylistSection value : PlaylistSection.values())
			{
				if (value.name().equals(type.name()))
				{
					section = value;
				}
			}
			PlaylistEntry entry = new PlaylistEntry(section);
			entry.setTitle(atts.getValue("lang"), atts.getValue("title"));
			entry.getTarget().setReference(atts.getValue("data"));
			project.getSettings().getNavigationEntries().add(entry);
		}
	}

	@Override
	public void endDocument()
	{
		super.endDocument();
		// A single asset of kind NONE is removed only when no audio element chose a chapter.
		if (!chapterSeen)
		{
			// Remove a placeholder audio asset, if it is the only asset
			AssetCollection assets = app.getAssets();
			if (assets.size() == 1)
			{
				Asset defaultAsset = assets.get(0);
				if (defaultAsset.getKind() == AssetKind.NONE)
				{
					assets.clear();
				}
			}
		}
		project.renumberBooks();
		project.applyStudyNotes();
		project.syncCollectionItems();
		// Bloom books turn off swiping between books, and turn off search and the chapter number
		// on the app bar as well when all content is loaded.
		if (!project.isSimpleMode()&& bloomEnabled)
		{
			// Bloom books present, turn off some settings
			Catalog catalog = app.getCatalog();
			catalog.setBool("book-swipe-between-books", false);
			if (project.isAllContentLoaded())
			{
				catalog.setBool("search", false);
				catalog.setBool("show-chapter-number-on-app-bar", false);
			}
		}
		// Fonts, custom styles and footer cleanup run after the superclass's end-of-document work
		// and after books are renumbered.
		applyUiFonts();
		registerCustomStyles();
		cleanFooterDirection();
		
		// Resolve the pending layout entries by book collection name
		if (!pendingLayouts.isEmpty())
		{
			for (Object layoutItem : pendingLayouts)
			{
				// An entry whose name matches no collection keeps the name as its text.
				ContentEntry layout = (ContentEntry)layoutItem;
				String name = layout.getText();
				Bible localBible = project.findBible(name);
				if (localBible != null)
				{
					layout.setText(localBible.getTitle());
				}
			}
		}
		
		applyDefaultSettings();
		applyCopyrightNotices();
		removeLegacyStrings();
	}

	@Override
	protected WritingSystem getWritingSystem(String className, EnumSet scope)
	{
		// Use the writing system of the current book collection, if any
		if (currentBible != null)
		{
			// Inside a collection its own writing system is reused and renamed to className, and
			// the scope argument is not used.
			WritingSystem sys = currentBible.getWritingSystem();
			sys.setName(className);
			return sys;
		}
		else
		{
			return super.getWritingSystem(className, scope);
		}
	}

	@Override
	protected void readFilename(String text)
	{
		super.readFilename(text);
		String parent = getParentElement();
		// The file name's target depends on the parent element; audio-sections and audio-section
		// parents both link an audio section.
		if (isBookElement(parent))
		{
			setCurrentBookText(text);
		}
		else if (XmlLabel.AUDIO.matches(parent))
		{
			configureAudioSection(text);
		}
		else if (XmlLabel.AUDIO_SECTIONS.matches(parent) && currentBook != null)
		{
			linkAudioSection(text);
		}
		else if (XmlLabel.AUDIO_SECTION.matches(parent) && currentBook != null)
		{
			linkAudioSection(text);
		}
		else if (XmlLabel.PLAN.matches(parent) && this.currentPlan != null)
		{
			this.currentPlan.appendText(text);
		}
		else if (XmlLabel.RESOURCE_COLLECTION.matches(parent))
		{
			if (this.resourceCollection != null)
			{
				this.resourceCollection.setName(text);
			}
		}
		// Clearing these after every file keeps one file element's src or ref from applying to the
		// next.
		this.audioSource = null;
		this.referenceId = null;
	}

	@Override
	protected TextChangeList getChangeList(String tag)
	{
		// The superclass list is always fetched, but an open book's index table or an open
		// collection's change list takes precedence; only outside both does the tag "sync" select
		// the app's sync changes.
		TextChangeList list = super.getChangeList(tag);
		if (currentBook != null)
		{
			return currentBook.getIndexTable();
		}
		else if (currentBible != null)
		{
			list = currentBible.getChangeList();
		}
		else if (StringUtils.hasText(tag))
		{
			if (tag.equals("sync"))
			{
				list = app.getSyncChanges();
			}
		}
		return list;
	}

	@Override
	protected ColorScheme getColorScheme(String tag)
	{
		// Only "main" and "books" have color schemes here, and any other tag gets null.
		if (tag.equals("main"))
		{
			return app.getColorScheme();
		}
		else if (tag.equals("books"))
		{
			return app.getBooksColorScheme();
		}
		return null;
	}

	@Override
	protected Artwork getArtwork()
	{
		// The superclass's artwork comes first; when it has none, the collection's or else the
		// plan's artwork is used.
		Artwork value = super.getArtwork();
		if (value == null)
		{
			if (currentBible != null)
			{
				value = currentBible.getArtwork();
			}
			else if (currentPlan != null)
			{
				value = currentPlan.getArtwork();
			}
		}
		return value;
	}

	@Override
	protected Artwork getArtworkFor(Attributes atts)
	{
		Artwork artwork = null;
		// Inside a plan the artwork for the element's lang is tried first, and the superclass's is
		// used when the plan has none.
		if (currentPlan != null)
		{
			String lang = atts.getValue("lang");
			artwork = currentPlan.getArtworkFor(lang);
		}
		if (artwork == null)
		{
			artwork = super.getArtworkFor(atts);
		}
		return artwork;
	}

	@Override
	protected AssetList getAssetList(String tag)
	{
		AssetList list = super.getAssetList(tag);
		// While a tab type is open, its own asset list replaces the one from the superclass.
		if (currentTabType != null)
		{
			// Tab assets
			list = currentTabType.getAssetList();
		}
		return list;
	}

	@Override
	protected MetadataList getMetadataList()
	{
		// Returns the book's metadata, else the collection's, and null outside both.
		if (currentBook != null)
		{
			return currentBook.getMetadata();
		}
		else if (currentBible != null)
		{
			return currentBible.getMetadata();
		}
		return null;
	}

	public void setCurrentBook(Publication newBook)
	{
		this.currentBook = newBook;
	}

	public void setCurrentBible(Bible newBible)
	{
		this.currentBible = newBible;
	}

	@Override
	protected AssetList getImageAssets(String tag)
	{
		// Inside a book, images go to its illustrations instead of the list from the superclass.
		if (currentBook != null)
		{
			return currentBook.getIllustrations();
		}
		else
		{
			return super.getImageAssets(tag);
		}
	}

	public void setBibleType(ProjectKind type)
	{
		this.bibleType = type;
	}

	@Override
	protected CssStyle createStyle(String name, StyleList styles)
	{
		// Styles go to the innermost open owner: book, then collection, then resource collection,
		// then the given list. Only the book and collection changed flags are cleared afterwards.
		if (currentBook != null)
		{
			CssStyle style = super.createStyle(name, currentBook.getSettings().getStyles());
			// Clear the styles changed flag set by the call in the parent class
			currentBook.getSettings().setChanged(false);
			return style;
		}
		else if (currentBible != null)
		{
			CssStyle style = super.createStyle(name, currentBible.getStyleInfo().getStyles());
			currentBible.getStyleInfo().setChanged(false);
			return style;
		}
		else if (resourceCollection != null)
		{
			return super.createStyle(name, resourceCollection.getStyles());
		}
		else
		{
			return super.createStyle(name, styles);
		}
	}


	/**
	 * Also hands the project to the superclass via setProjectData, and caches its settings in app
	 * for the handlers above.
	 */
	public void setProject(ScriptureReader newProject)
	{
		project = newProject;
		setProjectData(project);
		if (project != null)
		{
			this.app = project.getSettings();
		}
	}

}
