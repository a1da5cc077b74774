/*
 * Maps element names to constants through a static HashMap that is filled once when the enum
 * loads. Each constant's tag comes from its constructor. The no-argument constructor lower-cases
 * the name and turns underscores into hyphens, so BOOK_COLLECTION_NAME gets
 * "book-collection-name", while UNKNOWN passes its tag explicitly. fromTag looks the tag up and
 * falls back to UNKNOWN.
 */
package app.parser;

import java.util.HashMap;
import java.util.Map;

/**
 * Element names of the app definition that ProjectXmlHandler acts on. The tag of each constant is
 * its name in lower case with hyphens. ProjectXmlHandler.elementEnd switches on the ordinals, so
 * the order of the constants must not change.
 */
public enum XmlLabel {
	UNKNOWN(""),
	A,
	B,
	I,
	U,
	BOOK_TITLE,
	API_KEY,
	APP_KEY,
	ASSISTANT,
	AUDIO,
	AUDIO_CHAPTERS,
	ABBREVIATION,
	AUDIO_SECTION,
	AUDIO_SECTIONS,
	AUDIO_STORY_BOOK,
	BACKGROUND_FILENAME,
	BASE_URL,
	BOOK,
	BOOKS,
	BOOK_COLLECTION_NAME,
	BOOK_COLLECTION_ABBREV,
	BOOK_COLLECTION_DESCRIPTION,
	BOOK_CONTEXT,
	BOOK_DETAILS,
	BOOK_LABEL,
	BOOK_TAB,
	BOOK_TABS,
	BOOKSHELF,
	LOCALIZED_NAME,
	CHAPTER_NUMBERS,
	CLIENT_ID,
	CLIENT_SECRET,
	CONTEXT,
	COUNT,
	EPUB,
	EXTRA_AUDIO_SECTION,
	FILE,
	FILENAME,
	FONT_CHOICE,
	FONT,
	FOOTER,
	GROUP,
	HEADING,
	TEXT,
	IMAGE_MOTION,
	KEYBOARD_ID,
	LANGUAGE_CODE,
	LAYOUT,
	LAYOUTS,
	LAYOUT_COLLECTION,
	LINE_HEIGHT,
	MARKER,
	MODEL,
	NAME,
	NUMERAL_SYSTEM,
	PAGE,
	PLAN,
	PORTIONS,
	PROMPT,
	PROVIDER,
	RADIO_STATION,
	RESOURCE_COLLECTION,
	RESOURCE_COLLECTION_CONFIG,
	ROLE,
	PAGE_LABEL,
	LANGUAGE_NAME,
	FALLBACK_URL,
	STREAM_URL,
	STYLES_INFO,
	SUBGROUP,
	TAB_TYPE,
	TASK,
	TASKS,
	TEXT_DIRECTION,
	TEXT_FONT,
	TEXT_SIZE,
	TITLE,
	RESOURCE_TEXT,
	VERSE_MAPPING,
	VERSE_NUMBER_STYLE;

	private static final Map byTag = new HashMap();

	static {
		// Enum constants are built before the static block runs, so values() is complete here and
		// every tag enters the map.
		for (XmlLabel label : values()) {
			byTag.put(label.tag, label);
		}
	}

	private final String tag;

	XmlLabel() {
		this.tag = name().toLowerCase().replace('_', '-');
	}

	XmlLabel(String tag) {
		this.tag = tag;
	}

	public String getTag() {
		return tag;
	}

	/**
	 * The comparison is exact and case-sensitive, so "Book" does not match BOOK.
	 */
	public boolean matches(String tag) {
		return this.tag.equals(tag);
	}

	/**
	 * An element name that is not listed gives UNKNOWN, never null.
	 */
	public static XmlLabel fromTag(String tag) {
		// A tag missing from the map, including null, gives null from get, and that becomes
		// UNKNOWN.
		XmlLabel label = (XmlLabel) byTag.get(tag);
		return label != null ? label : UNKNOWN;
	}
}
