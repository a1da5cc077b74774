/*
 * Reads an app definition with SAX into the AppSettings of the AppContext given by setProjectData.
 * That call must come before parsing, since almost every element writes into those settings. For
 * each element it pushes the tag and its language (its lang attribute or the default) on two
 * parallel stacks and lets elementStart act. At the end it hands the collected text to elementEnd
 * before popping both stacks. Text is gathered between element boundaries and cleared at every
 * start tag, so an element's value is only the text after its last child. An element with
 * content="html" switches to raw mode, where the inner markup is written back into rawText and
 * becomes the owner's text.
 */
package xmlreader;

import app.builder.AppContext;
import app.builder.ProjectKind;
import app.colors.ColorScheme;
import app.css.CssStyle;
import app.css.StyleList;
import app.model2.Artwork;
import app.model2.Asset;
import app.model2.AssetKind;
import app.model2.AssetList;
import app.model2.LocaleEntry;
import app.model2.MetadataList;
import app.model2.TextChangeList;
import app.text.HtmlEscape;
import app.theme.AppSettings;
import app.util.StringUtils;
import app.writing.ScriptType;
import app.writing.WritingSystem;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX base for reading an app definition. It keeps the open elements and the text read so far,
 * and reads the parts every app definition shares: the root kind, feature settings, file names,
 * styles, colours, translations, audio sources, text changes, metadata, images and writing
 * systems. Subclasses act on their own elements in elementStart and elementEnd and redirect the
 * shared parts through the get... hooks.
 */
public abstract class SettingsXmlReader extends DefaultHandler {
	/** While not null, the markup and text inside the raw element are copied here. */
	protected StringBuilder rawText = null;
	/** Receives the text of the element that set it (its owner), under the owner's lang. */
	protected LocaleEntry textTarget = null;
	/** Tag of the element that set textTarget. */
	protected String textOwner = null;

	/**
	 * getAppSettings and the app-name target read it without a null check.
	 */
	private AppContext projectData;
	/**
	 * Open element tags, innermost last; elements inside raw mode are not pushed.
	 */
	private final List elements = new ArrayList();
	/**
	 * Types of the open features elements, innermost last.
	 */
	private final List sections = new ArrayList();
	/**
	 * Language of each open element, kept in step with elements.
	 */
	private final List languages = new ArrayList();
	private final StringBuilder text = new StringBuilder();
	/**
	 * Set by closeInlineTag and cleared at every end tag; it keeps the next value untrimmed.
	 */
	private boolean keepSpaces = false;
	private String rawOwner = null;
	/**
	 * Elements opened inside the raw element and not yet closed; at 0, an end tag with the owner's
	 * name closes raw mode.
	 */
	private int rawDepth = 0;
	/**
	 * Type of the last styles, colors, changes or images element; it is not reset at that
	 * element's end, so later elements still see it.
	 */
	private String listType = "";
	private CssStyle style = null;
	private Artwork artwork = null;
	private String translationId = null;

	public void setProjectData(AppContext data) {
		this.projectData = data;
	}

	protected AppSettings getAppSettings() {
		return projectData.getSettings();
	}

	@Override
	public void startDocument() {
		// Clears the stacks and the text so a reader can parse again.
		elements.clear();
		sections.clear();
		languages.clear();
		text.setLength(0);
	}

	@Override
	public void endDocument() {
		prepareSettings();
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes atts) {
		String tag = StringUtils.isNotEmpty(localName) ? localName : qName;
		// In raw mode, child elements are not handled: each is written back as markup, preceded by
		// the text before it, and counted in rawDepth.
		if (rawText != null) {
			rawDepth++;
			rawText.append(escapeMarkup(getPendingText(), false)).append('<').append(tag);
			for (int i = 0; i < atts.getLength(); i++) {
				rawText.append(' ').append(atts.getQName(i)).append("=\"").append(escapeMarkup(atts.getValue(i), true)).append('"');
			}
			rawText.append('>');
			return;
		}
		elements.add(tag);
		String lang = atts.getValue("lang");
		// Pushed before elementStart, so getLanguage at this element's end sees its own lang.
		languages.add(StringUtils.isNotEmpty(lang) ? lang : LocaleEntry.DEFAULT_LANGUAGE);
		elementStart(tag, atts);
		// If elementStart set textTarget without naming an owner, this element becomes the owner,
		// and its end takes the text.
		if (textTarget != null && textOwner == null) {
			textOwner = tag;
		}
		// The markup inside an element marked content="html" is kept as its text
		if ("html".equals(atts.getValue("content"))) {
			// startRawText may be overridden to leave rawText null; only when a buffer was made
			// does this element own raw mode.
			startRawText(tag);
			if (rawText != null) {
				rawOwner = tag;
				rawDepth = 0;
			}
		}
		// Text before a child element belongs to no element, unless an inline tag took it
		text.setLength(0);
	}

	@Override
	public void endElement(String uri, String localName, String qName) {
		String tag = StringUtils.isNotEmpty(localName) ? localName : qName;
		// In raw mode, an end tag closes raw mode only when no inner element is open and the tag
		// is the owner's; any other end tag is written back as a closing tag.
		if (rawText != null) {
			if (rawDepth > 0 || !tag.equals(rawOwner)) {
				rawDepth--;
				rawText.append(escapeMarkup(getPendingText(), false)).append("</").append(tag).append('>');
				return;
			}
			rawText.append(escapeMarkup(getPendingText(), false));
			// With <about content="html">Hi <b>x</b></about>, the b start sets rawDepth to 1, its
			// end brings it back to 0, and the value of about becomes "Hi <b>x</b>".
			text.append(rawText);
			rawText = null;
			rawOwner = null;
		}
		// Trimmed unless an inline element ended just before, so " a " becomes "a".
		String value = keepSpaces ? text.toString() : text.toString().trim();
		keepSpaces = false;
		text.setLength(0);
		elementEnd(tag, value);
		// Popped after elementEnd, so getParentElement and getLanguage there still see the ending
		// element.
		elements.remove(elements.size() - 1);
		languages.remove(languages.size() - 1);
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// SAX may deliver one run of text in several calls, so the pieces are appended.
		text.append(ch, start, length);
	}

	/**
	 * Returns the text read since the last element boundary and starts a new one.
	 */
	protected String getPendingText() {
		String value = text.toString();
		text.setLength(0);
		return value;
	}

	/**
	 * Escapes the characters that have a meaning in markup, so kept text reads as it was written;
	 * a quote only in an attribute value, where it would end the value.
	 */
	private static String escapeMarkup(String value, boolean attribute) {
		// Text needs only & and < escaped to read back as written: "a<b" becomes "a&lt;b".
		return attribute ? HtmlEscape.escape(value) : value.replace("&", "&amp;").replace("<", "&lt;");
	}

	/**
	 * Called at the end of an inline element whose text went into the parent text: the parent
	 * text then keeps its spaces, so the words on each side of the inline element stay apart.
	 */
	protected void closeInlineTag() {
		keepSpaces = true;
	}

	/**
	 * The type of the innermost open features element, or "" outside any.
	 */
	protected String getSectionName() {
		return sections.isEmpty() ? "" : (String) sections.get(sections.size() - 1);
	}

	/**
	 * The tag of the element around the current one, or "" at the root.
	 */
	protected String getParentElement() {
		int size = elements.size();
		// With elements [app-definition, images, filename] open, this gives "images".
		return size >= 2 ? (String) elements.get(size - 2) : "";
	}

	private String getLanguage() {
		// Called only while an element is open, when the stack is not empty.
		return (String) languages.get(languages.size() - 1);
	}

	/**
	 * Reads the shared elements. Subclasses call it first, then act on their own elements.
	 */
	protected void elementStart(String tag, Attributes atts) {
		switch (tag) {
			case "app-definition":
				// applyProjectKind ignores a null kind, leaving the app type unchanged.
				applyProjectKind(ProjectKind.fromCode(atts.getValue("type")));
				break;
			case "features":
				// Pushed here and popped when features ends, so the enclosing section returns
				// after a nested one; the type defaults to "main".
				sections.add(StringUtils.isNotEmpty(atts.getValue("type")) ? atts.getValue("type") : "main");
				break;
			case "feature":
				readSetting(atts.getValue("name"), atts.getValue("value"));
				break;
			case "filename":
				readFileAttributes(atts);
				break;
			case "styles":
			case "colors":
			case "changes":
			case "images":
				// Remembered for the child elements, which ask the get... hooks for the list of
				// this type.
				listType = StringUtils.isNotEmpty(atts.getValue("type")) ? atts.getValue("type") : "main";
				break;
			case "style":
				// The style is added to the style sheets at once; its property elements fill it
				// until it ends.
				style = createStyle(atts.getValue("name"), getAppSettings().getStyleSheets());
				break;
			case "property":
				// A property outside a style is ignored.
				if (style != null) {
					style.setProperty(atts.getValue("name"), atts.getValue("value"));
				}
				break;
			case "color":
			{
				ColorScheme scheme = getColorScheme(listType);
				if (scheme != null) {
					scheme.setColor(atts.getValue("name"), atts.getValue("theme"), atts.getValue("value"));
				}
				break;
			}
			case "translation":
				translationId = atts.getValue("id");
				break;
			case "app-name":
				// The app-name text goes to the defaults entry under the element's language once
				// app-name ends.
				textTarget = projectData.getDefaults();
				break;
			case "change":
			{
				TextChangeList changes = getChangeList(listType);
				if (changes != null) {
					changes.add(atts.getValue("find"), atts.getValue("replace"));
				}
				break;
			}
			case "meta":
			{
				MetadataList metadata = getMetadataList();
				if (metadata != null) {
					metadata.setText(atts.getValue("name"), atts.getValue("value"));
				}
				break;
			}
			case "artwork":
				artwork = getArtworkFor(atts);
				break;
			case "audio-source":
				getAppSettings().getAssets().add(readAsset(atts));
				break;
			case "writing-system":
				// The result is not kept; the call adds the class name as a language of the app.
				getWritingSystem(atts.getValue("class"), EnumSet.noneOf(ScriptType.class));
				break;
			case "font-face":
				// A font of the app (its file under fonts/): the font lists offer its family
				getAppSettings().getFonts().add(new fonts.FontFace(atts.getValue("family"), atts.getValue("file")));
				break;
			default:
				break;
		}
	}

	/**
	 * Hands the text to textTarget when its owner ends, then reads the shared elements.
	 * Subclasses call it first, then act on their own elements.
	 */
	protected void elementEnd(String tag, String value) {
		// Runs before the switch, so an element that is also a text owner delivers its text first.
		if (tag.equals(textOwner)) {
			if (textTarget != null) {
				textTarget.putText(getLanguage(), value);
			}
			textTarget = null;
			textOwner = null;
		}
		switch (tag) {
			case "features":
				// Pops the section pushed at its start.
				sections.remove(sections.size() - 1);
				break;
			case "filename":
				readFilename(value);
				break;
			case "style":
				style = null;
				break;
			case "translation":
				// The bundle holds one entry per string id, with its text per language
				getAppSettings().getPreferences().setText(getLanguage(), translationId, value);
				// The access pages read their texts (Access_...) from the access settings
				getAppSettings().getAccessConfig().getStrings().setText(getLanguage(), translationId, value);
				break;
			case "artwork":
				artwork = null;
				break;
			default:
				break;
		}
	}

	/**
	 * An audio or video source: its id, kind (the type attribute, as in "assets" or
	 * "download"), name, URL, the key of the location service and how it is reached (access:
	 * "stream", "download" or both, as in "stream|download").
	 */
	private Asset readAsset(Attributes atts) {
		Asset asset = new Asset();
		asset.setId(atts.getValue("id"));
		asset.setName(atts.getValue("name"));
		asset.setUrl(atts.getValue("url"));
		asset.setApiKey(atts.getValue("key"));
		if (StringUtils.isNotEmpty(atts.getValue("access"))) {
			// Pipe-separated: "stream|download" gives two methods, and unknown ids are skipped.
			for (String method : atts.getValue("access").split("\\|")) {
				if (app.model2.AccessMethod.fromId(method) != null) {
					asset.getAccessMethods().add(app.model2.AccessMethod.fromId(method));
				}
			}
		}
		for (AssetKind kind : AssetKind.values()) {
			// Matched by constant name with case ignored; with no match the kind stays as the new
			// Asset had it.
			if (kind.name().equalsIgnoreCase(atts.getValue("type"))) {
				asset.setKind(kind);
			}
		}
		return asset;
	}

	/**
	 * A setting of the open features section. Subclasses route it by getSectionName().
	 */
	protected void readSetting(String tag, String value) {
	}

	/**
	 * The attributes of a filename element, read before its text.
	 */
	protected void readFileAttributes(Attributes atts) {
	}

	/**
	 * The text of a filename element. Inside images it names an image of that type, inside
	 * artwork the artwork picture.
	 */
	protected void readFilename(String text) {
		String parent = getParentElement();
		// A filename under images or assets becomes a new Artwork in the list for the current
		// listType; under artwork it names the open artwork's picture; anywhere else it is
		// ignored.
		if (parent.equals("images") || parent.equals("assets")) {
			AssetList list = parent.equals("images") ? getImageAssets(listType) : getAssetList(listType);
			if (list != null) {
				Artwork image = new Artwork();
				image.setFileName(text);
				list.add(image);
			}
		} else if (parent.equals("artwork") && artwork != null) {
			artwork.setFileName(text);
		}
	}

	protected void startRawText(String tag) {
		rawText = new StringBuilder();
	}

	protected void applyProjectKind(ProjectKind aType) {
		if (aType != null) {
			getAppSettings().setAppType(aType);
		}
	}

	/**
	 * Called once the whole definition is read.
	 */
	protected void prepareSettings() {
	}

	protected CssStyle createStyle(String name, StyleList styles) {
		CssStyle style = new CssStyle(name);
		styles.add(style);
		return style;
	}

	protected ColorScheme getColorScheme(String tag) {
		// The default hooks ignore the type and use the app's single theme and extras lists.
		return getAppSettings().getThemeSettings();
	}

	protected TextChangeList getChangeList(String tag) {
		return getAppSettings().getExtras();
	}

	protected MetadataList getMetadataList() {
		// Null means meta elements are ignored unless a subclass gives a list.
		return null;
	}

	protected AssetList getImageAssets(String tag) {
		return getAppSettings().getImageTypes().findAssets(tag);
	}

	protected AssetList getAssetList(String tag) {
		return getAppSettings().getImageTypes().findAssets(tag);
	}

	protected Artwork getArtwork() {
		// Null means artwork elements set nothing by default.
		return null;
	}

	protected Artwork getArtworkFor(Attributes atts) {
		return getArtwork();
	}

	protected WritingSystem getWritingSystem(String className, EnumSet scope) {
		// Adds the class name as a language of the app and returns its writing system.
		return getAppSettings().addLanguage(className);
	}
}
