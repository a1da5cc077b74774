/*
 * Turns parts of a book chapter into HTML text: head pieces such as the title, style block and
 * manifest links, the top toolbar, verse numbers, note and bookmark icons, footers, and links for
 * scripture references found in the text. Most helpers append to a StringBuilder the caller passes
 * in, while appendStyle and appendTitle write straight to the renderer's output through writeLine.
 * Reference links come from regular expressions built from the separator fields and cached in
 * fields; setChapterSeparator and setVerseRangeSeparator drop three of those caches so the next
 * call rebuilds them. Pending note and bookmark hints are emitted once and then cleared, and
 * nextRotatedItem keeps one counter across calls.
 */
package app.booklist;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import annotations.AnnotationList;
import annotations.RenderHint;
import app.html.HtmlConstants;
import app.html.OutputFormat;
import app.publication.Bible;
import app.publication.BookCategory;
import app.publication.BookList;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.LevelMap;
import app.publication.ParagraphState;
import app.publication.ParseContext;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.StyleContext;
import app.publication.TextSegment;
import app.publication.VerseContent;
import app.theme.AppSettings;
import app.theme.StylesInfo;
import app.theme.TextFormat;
import app.theme.VerseNumberFormat;
import app.theme.VideoVisibility;
import patterns.PatternCache;
import resources.EntryKind;
import app.resources.ResourceEntry;
import search.SearchResults;
import styles.SectionType;
import styles.StyleUtils;
import util.ScriptFamily;
import util.StringUtils;

/*
 * Renders a chapter of a book to HTML: toolbars, notes, bookmarks, verse numbers,
 * reference links, footers and styles, along with the patterns used to find references.
 */
public class ChapterHtmlRenderer extends MarkupProcessor {
	/**
	 * Start and end index of one word in a string, used by keepShortLinesTogether; end is treated
	 * as inclusive there, since ranges are measured up to end + 1 and spaces are searched only
	 * after end.
	 */
	private static class IndexPair {
		private final int end;
		private final int start;

		IndexPair(final int start, final int end) {
			this.start = start;
			this.end = end;
		}

		public int getEnd() {
			return this.end;
		}

		public int getStart() {
			return this.start;
		}
	}

	private ScriptureReader book;
	private AppSettings document;
	private BookPosition[] footerEntries;
	private VerseCallback bookWriter;
	private TextFormat footnoteMode;
	private TextFormat crossRefMode;
	private String crossRefCallerSymbol;
	/**
	 * Passed with crossRefMode and crossRefCallerSymbol to callerSymbol by applyDefaultFormatting.
	 */
	private List crossRefMarkers;
	private String sectionTitle;
	private String chapterSeparator;
	private String chapterRangeSeparator;
	private String hyphen;
	private String audioPath;
	/**
	 * A '|'-separated list of codes; buildReferencePattern puts it, as given, into an optional
	 * group before and after a reference, and sortBookAbbreviations reorders it.
	 */
	private String bodyClass;
	/**
	 * Compiled patterns are cached lazily in these fields; clearPatterns resets only linkPattern,
	 * chordPattern and chapterRangePattern, which are the ones built from separator fields.
	 */
	private Pattern crossRefPattern = null;
	private Pattern glossPattern = null;
	private Pattern linkPattern = null;
	private Pattern chordPattern = null;
	private Pattern chapterRangePattern = null;
	private Pattern titlePattern = null;
	private boolean showChapterNumbers = true;
	private boolean hasIntro = true;
	private boolean audioHighlight = false;
	/**
	 * Shared by every nextRotatedItem call, whatever list is passed, until resetRotationIndex sets
	 * it back to 0.
	 */
	private int rotationIndex = 0;
	private boolean emptySection = false;
	/**
	 * Hints still to be written as bookmark and note icons; appendBookmarks and appendNotes set
	 * these to null after writing them, so each hint appears once.
	 */
	private AnnotationList audioRefs;
	private AnnotationList endMarkup;
	private boolean showHeadersFlag;

	/**
	 * Built once for the class by buildTagAliases and read by getBookDisplayName.
	 */
	private static final Map bookNames = buildTagAliases();

	/**
	 * Returns the index of the first whitespace at or after index, or an earlier chord start if
	 * findChordStart finds one (a negative result means none, so the text end is the limit). For
	 * "abc def" from 0 with no chord the result is 3.
	 */
	private int findWordEnd(final String text, int index) {
		int limit = this.findChordStart(text, index);
		if (limit < 0) {
			limit = text.length();
		}

		while (index < limit && !Character.isWhitespace(text.charAt(index))) {
			++index;
		}

		return index;
	}

	private String formatLink(final String style, final String text) {
		return this.formatLinkWithTitle(style, text, (String) null);
	}

	/**
	 * Drops segments from the end while the last one is a section heading or does not end a
	 * paragraph, reading the style types of the new last segment on each pass; it stops when the
	 * list empties, and an empty list is left alone.
	 */
	private void trimTrailingHeadings(final ParagraphState segments) {
		if (!segments.isEmpty()) {
			TextSegment segment = (TextSegment) segments.get(segments.size() - 1);

			for (AbstractCollection types = this.getStyleMap().sectionTypesOf(segment.getStyleName()); types
					.contains(SectionType.SECTION_HEADING)
					|| !segment.endsParagraph(); types = this.getStyleMap().sectionTypesOf(segment.getStyleName())) {
				segments.remove(segments.size() - 1);
				if (segments.isEmpty()) {
					break;
				}

				segment = (TextSegment) segments.get(segments.size() - 1);
			}
		}

	}

	private void appendManifestLinks(final StringBuilder builder) {
		// Blank lines set the two links apart from the surrounding head lines.
		this.appendLine(builder, "");
		this.appendLine(builder, "<link rel=\"manifest\" href=\"./manifest.webmanifest\" />");
		this.appendLine(builder, "<link rel=\"apple-touch-icon\" href=\"./icons/apple-touch-icon.png\" />");
		this.appendLine(builder, "");
	}

	private String getCloseIconSource() {
		// A dark theme gets the white close icon, otherwise the black one.
		String iconName = this.book.getSettings().isDark() ? "ic_close_white_18.png" : "ic_close_black_18.png";
		return this.applyBaseUrl(iconName);
	}

	/**
	 * A tooltip with text replaces the link text rather than becoming an attribute. For href
	 * "a.html", text "Gen 1" and tooltip "See" the result is a reflink span around <a
	 * href="a.html">See</a>; with an empty href only the chosen text is returned, with no markup.
	 */
	private String formatLinkWithTitle(final String href, final String fallbackText, final String tooltip) {
		String displayText = StringUtils.hasText(tooltip) ? tooltip : fallbackText;
		if (StringUtils.hasText(href)) {
			StringBuilder anchor = new StringBuilder();
			anchor.append("<a href=\"");
			anchor.append(href);
			anchor.append("\">");
			anchor.append(displayText);
			anchor.append("</a>");
			return this.buildSpan("reflink", anchor.toString());
		} else {
			return displayText;
		}
	}

	/**
	 * Compares each section's book id with the reference's book name; with no sections the answer
	 * is false.
	 */
	private boolean isInBook(final Reference reference) {
		if (this.getSections() != null) {
			Iterator items = this.getSections().iterator();

			while (items.hasNext()) {
				Publication chapter = (Publication) items.next();
				if (chapter.getBookId().equals(reference.getBookName())) {
					return true;
				}
			}
		}

		return false;
	}

	private void appendStyle(final Bible bible, final Publication publication) {
		this.writeLine("<style type=\"text/css\">");
		this.appendStyles(this.out, bible, publication);
		this.writeLine("</style>");
	}

	private String getIconClass() {
		return this.hasRtlDirection() ? "icon-left" : "icon-right";
	}

	private boolean isInlineStyles() {
		return this.emptySection;
	}

	/**
	 * Rewrites src or SRC attributes, quoted with single or double quotes, only when the extension
	 * is png, jpg, jpeg or gif in any case; those get a double-quoted path from resolveResource,
	 * and all other matches are put back unchanged. quoteReplacement keeps any $ or backslash in
	 * the new text from being read as group references.
	 */
	private String rewriteImageSources(final Bible bible, final Publication publication, final String body) {
		StringBuffer result = new StringBuffer(body.length());

		Matcher matcher = this.compileLinkPattern("(?:src|SRC)=[\"\'](.*?)[\"\']").matcher(body);
		while (matcher.find()) {
			String source = matcher.group(1);
			String extension = StringUtils.fileExtension(source);
			matcher.appendReplacement(result, Matcher.quoteReplacement(
					!extension.equalsIgnoreCase("png") && !extension.equalsIgnoreCase("jpg") && !extension.equalsIgnoreCase("jpeg")
							&& !extension.equalsIgnoreCase("gif") ? matcher.group(0)
							: "src=\"" + this.resolveResource(StringUtils.normalizePath(source), bible, publication) + "\""));
		}

		matcher.appendTail(result);
		return result.toString();
	}

	private void appendTopToolbar(final StringBuilder builder, final Publication publication, final Chapter chapter) {
		// Without the header flag nothing is appended at all, including the two empty menu divs.
		if (this.isToolbarVisible()) {
			builder.append("<div id=\"book-menu\"></div>");
			builder.append(HtmlConstants.NEWLINE);
			builder.append("<div id=\"chapter-menu\"></div>");
			builder.append(HtmlConstants.NEWLINE);
			builder.append(HtmlConstants.NEWLINE);
			builder.append("<div id=\"toolbar-top\">");
			builder.append(HtmlConstants.NEWLINE);
			this.writeChapterNavigation(builder, publication, chapter, "navigation-top");
			builder.append("</div>");
			builder.append(HtmlConstants.NEWLINE);
			builder.append(HtmlConstants.NEWLINE);
		}

	}

	private String applyDefaultFormatting(final String text) {
		return this.callerSymbol(text, this.crossRefMode, this.crossRefCallerSymbol, this.crossRefMarkers);
	}

	/**
	 * REFERENCE and CUSTOM both build the reference text through the reader; CUSTOM swaps every
	 * "%reference%" in its text, so "See %reference%" becomes "See " plus that reference. Any
	 * other kind yields an empty string.
	 */
	private String buildLinkText(final VerseRequest request, final ResourceEntry entry, final Reference reference) {
		String linkText;
		EntryKind entryKind = entry.getKind();
		switch (entryKind) {
		case REFERENCE:
			linkText = this.book.buildReference(request.getBook(), reference, false, true);
			return linkText;
		case COLLECTION_TITLE:
			linkText = entry.getCollectionTitle();
			return linkText;
		case CUSTOM:
			linkText = entry.getCustomText();
			if (linkText.contains("%reference%")) {
				String replacement = this.book.buildReference(request.getBook(), reference, false, true);
				linkText = linkText.replace("%reference%", replacement);
			}

			return linkText;
		default:
			return "";
		}
	}

	/**
	 * The checks run in a fixed order: plan-notes mode and category 1 always hide the number, the
	 * publication's "show-chapter-numbers" note then overrides the field default, and a category 0
	 * book with at most one page hides it whatever that note says. A null publication uses the
	 * field alone.
	 */
	private boolean shouldShowChapterNumber(final Publication publication) {
		boolean show = this.showChapterNumbers;
		if (publication != null) {
			if (publication.isPlanNotesMode()) {
				return false;
			}

			int bookCategory = BookCategory.categoryOf(publication.getBookId());
			if (bookCategory == 1) {
				return false;
			}
			show = StringUtils.getBooleanOr(publication.getNotes().getValue("show-chapter-numbers"), show);
			// A book of category 0 with a single page shows no chapter number
			if (bookCategory == 0 && publication.getPages().size() <= 1) {
				return false;
			}
		}
		return show;
	}

	private void resetRotationIndex() {
		this.rotationIndex = 0;
	}

	/**
	 * The index counts from 1 by array position and also rises for null or inactive entries, so
	 * for [A, null, C] the entries A and C get 1 and 3.
	 */
	private void appendVerseByVerse(final StringBuilder builder, final StyleContext context, final VerseRequest request) {
		if ((this.footerEntries != null) && (this.footerEntries.length > 0)) {
			this.openClassDiv(builder, "verse-by-verse-block");
			int index = 1;

			for (BookPosition position : this.footerEntries) {
				if (position != null && position.isActive()) {
					this.writeVerseByVerse(index, position, builder, context, request);
				}
				++index;
			}

			this.appendCloseDiv(builder);
		}
	}

	/**
	 * With a non-empty id the icons sit inside a span whose id is "bookmarks" plus id. Each
	 * pending hint gets a span id "bookmark" plus the index the context gives it, and a link "B-"
	 * plus that index.
	 */
	private void appendBookmarks(final StringBuilder builder, final StyleContext context, final String id) {
		boolean startsSpan = StringUtils.hasText(id);
		if (startsSpan) {
			builder.append("<span id=\"bookmarks");
			builder.append(id);
			builder.append("\">");
		}

		int bookmarkIndex;
		if (this.audioRefs != null) {
			int count = this.audioRefs.size();

			for (int refIndex = 0; refIndex < count; ++refIndex) {
				RenderHint hint = (RenderHint) this.audioRefs.get(refIndex);
				bookmarkIndex = context.indexOf(hint);
				String bookmarkImage = "<img src=\"" + this.bookmarkIconUrl() + "\" class=\"annotation-bookmark\"/>";
				String links = "<a href=\"B-" + bookmarkIndex + "\">" + bookmarkImage + "</a>";
				builder.append("<span id=\"bookmark");
				builder.append(bookmarkIndex);
				builder.append("\">");
				builder.append(links);
				builder.append("</span>");
			}

			// Cleared so the next call does not write the same bookmarks again.
			this.audioRefs = null;
		}
		if (startsSpan) {
			builder.append("</span>");
		}

	}

	private Pattern getCrossRefPattern() {
		if (this.crossRefPattern == null) {
			// Group 1 is a backslash marker starting with x, such as "xo" or "xt*", and group 2 is
			// the text up to the next "\x" or the end; "\xo 3.4 \xt Gen 1" gives two matches, "
			// 3.4 " and " Gen 1".
			this.crossRefPattern = this.compileLinkPattern("\\\\(x[a-z]+\\*?)(.*?)(?=\\\\x|$)");
		}

		return this.crossRefPattern;
	}

	private Pattern getWordPattern(final Bible bible) {
		if (this.linkPattern == null) {
			// The name part allows an optional "1 ", "2 " or "3 ", then a letter, then letters,
			// marks, spaces and the bible's extra book letters; hyphens in those letters are
			// escaped so they stay literal inside the character class.
			String letterClass = "(?:[123] )?[\\w\\p{L}][\\w\\p{L}\\p{M}\\s"
					+ this.book.getBookLetters(bible).replace("-", "\\-") + "]*";
			this.linkPattern = this.buildReferencePattern(letterClass, bible);
		}

		return this.linkPattern;
	}

	private boolean shouldShowVerseNumbers(final Publication publication) {
		// The publication's "show-verse-numbers" note, when present, overrides the feature
		// default.
		boolean show = this.hasFeature("show-verse-numbers");

		if (publication != null) {
			return StringUtils.getBooleanOr(publication.getNotes().getValue("show-verse-numbers"), show);
		}
		return show;
	}

	private void clearPatterns() {
		this.linkPattern = null;
		this.chordPattern = null;
		this.chapterRangePattern = null;
	}

	private void appendVerseNumber(final String verse, final StringBuilder builder, final VerseRequest request) {
		// Nothing is written unless hasIntro is true.
		if (this.hasIntro) {
			Bible book = request.getBook();
			Publication publication = request.getChapter();
			String number = book.formatVerseNumber(publication, verse);
			String attribute = "v";
			StylesInfo settings = book.getStyles(publication);
			boolean rangeNumber = number.contains("-");
			// End-of-ayah style puts U+200F and the U+06DD sign before the number and again after
			// a range hyphen. For example "3-5" becomes "&#x200f;&#x06dd;3&#x200f;-&#x06dd;5". If
			// the number already has a mark before the hyphen, only the sign is added.
			if (settings.getVerseNumberFormat() == VerseNumberFormat.END_OF_AYAH) {
				number = "&#x200f;&#x06dd;" + number;
				if (rangeNumber) {
					if (number.contains("&#x200f;-")) {
						number = number.replace("-", "-&#x06dd;");
					} else {
						number = number.replace("-", "&#x200f;-&#x06dd;");
					}
				}

				attribute = "v" + " " + "ayah";
			} else if (settings.isRtl() && settings.getScriptFamily() == ScriptFamily.DEFAULT) {
				number = "&#x200f;" + number;
				if (rangeNumber && !number.contains("&#x200f;-")) {
					number = number.replace("-", "&#x200f;-");
				}
			}

			// In APP output the number links to "V-" plus the raw verse, not the formatted number.
			boolean isInteractive = this.outputType == OutputFormat.APP;
			if (isInteractive) {
				builder.append("<a href=\"V-");
				builder.append(verse);
				builder.append("\" class=\"");
				builder.append("verse-link");
				builder.append("\">");
			}

			builder.append(this.wrapInSpan(attribute, number));
			if (isInteractive) {
				builder.append("</a>");
			}

			builder.append(this.vspLabel());
		}

	}

	/**
	 * Writes notes and then bookmarks only when the request's title differs from its stored
	 * prefix, then stores the title, so repeat calls for the same title add nothing; getPrefix
	 * must not return null.
	 */
	private void appendAnnotations(final StringBuilder builder, final StyleContext context, final VerseRequest request) {
		String title = request.getTitle();
		String prefix = request.getPrefix();
		if (!prefix.equals(title)) {
			this.appendNotes(builder, context);
			this.appendBookmarks(builder, context, title);
			request.setPrefix(title);
		}

	}

	private Pattern buildReferencePattern(final String keyword, final Bible bible) {
		String bookPrefix;
		// Without codes the prefix is an empty group "()", so the pattern has the same groups
		// either way.
		if (StringUtils.hasText(this.bodyClass)) {
			bookPrefix = "(" + this.bodyClass + ")?";
		} else {
			bookPrefix = "()";
		}
		// A separator "." is escaped, since a bare dot in a regex matches any character.
		boolean chapterSepIsDot = this.chapterSeparator.equals(".");
		String chapterSep = chapterSepIsDot ? "\\." : this.chapterSeparator;
		boolean verseSepIsDot = this.audioPath.equals(".");
		String verseSep = verseSepIsDot ? "\\." : this.audioPath;
		// A "-" range separator also accepts the non-breaking hyphen character.
		String rangeSeparators = this.chapterRangeSeparator.equals("-") ? this.chapterRangeSeparator + "|" + '‑'
				: this.chapterRangeSeparator;
		// Matches a chapter-and-verse span across chapters, such as "3:16-4:2" with ":" and "-".
		String verseRangeSep = "(\\d{1,3})" + chapterSep + "(\\d{1,3})(" + rangeSeparators + ")(\\d{1,3})" + chapterSep + "(\\d{1,3})";
		String verseSeparators = this.chapterRangeSeparator;
		if (!verseSeparators.equals(this.hyphen)) {
			verseSeparators += "|" + (this.hyphen.equals("-") ? "\\-" : this.hyphen);
		}

		if (this.chapterRangeSeparator.equals("-") || this.hyphen.equals("-")) {
			verseSeparators = verseSeparators + "|" + '‑';
		}

		// A verse number may not be followed by a further chapter reference or an upper-case
		// letter, so it does not swallow the start of the next reference or word.
		String endPunctuation = "(?!(?:\\d*" + chapterSep + "\\d)|(?:\\d?\\p{Lu})|(?:\\d?\\s\\p{Lu}))";
		String verseRange = "\\d{1,3}" + endPunctuation + "(?:[\\u200f]?(?:" + verseSeparators + ")\\d{1,3})?";
		String verses = "(" + verseRange + "(?:" + verseSep + "\\s?" + verseRange + ")*)";
		String chapterGroup = "([" + verseSeparators + chapterSep + "])";
		// A chapter number, optionally followed by an RLM mark, a separator and a verse list; with
		// ":" between chapter and verse, "," in the audioPath field and "-" for ranges, "John
		// 3:16-18, 20" matches with keyword "John", chapter 3 and verses "16-18, 20".
		String chapterReference = "(\\d{1,3})(?:[\\u200f]?" + chapterGroup + verses + ")?";
		String references = "(" + verseRangeSep + ")|(" + chapterReference + ")";
		String pattern = bookPrefix + "(?:(" + keyword + ")\\s)?(?:" + references + ")" + bookPrefix;
		// The final lookahead rejects a match inside a tag (a '>' comes before any '<') or whose
		// text runs straight into a closing tag.
		return this.compileLinkPattern(pattern + "(?![^<]*>|[^<>]*</)");
	}

	private boolean isToolbarVisible() {
		return this.showHeadersFlag;
	}

	/**
	 * Each pending hint becomes a "note" span holding a link "N-" plus its context index; the list
	 * is then cleared so the notes are written once.
	 */
	private void appendNotes(final StringBuilder builder, final StyleContext context) {
		if (this.endMarkup != null) {
			int count = this.endMarkup.size();

			for (int i = 0; i < count; ++i) {
				RenderHint hint = (RenderHint) this.endMarkup.get(i);
				int noteIndex = context.indexOf(hint);
				String noteImage = "<img src=\"" + this.noteIconUrl() + "\" class=\"annotation-note\"/>";
				String link = "<a href=\"N-" + noteIndex + "\">" + noteImage + "</a>";
				builder.append(this.buildSpan("note", link));
			}

			this.endMarkup = null;
		}

	}

	/**
	 * Scales the base width by the chapter's own width, or the bible's default width when the
	 * chapter is absent or default, over the first book's default width. With base 600, first book
	 * 400 and bible 500 the result is 750. A first-book width of 0 gives Integer.MAX_VALUE, or 0
	 * when the other width is also 0, through the double-to-int cast.
	 */
	private int computeScaledWidth(final Bible bible, final Publication chapter) {
		int bookWidth = this.book.getFirstBook().getDefaults().getWidth();
		int bibleWidth = bible.getDefaults().getWidth();
		double ratio = (double) (chapter != null && !chapter.getSettings().isDefault() ? chapter.getSettings().getWidth() : bibleWidth)
				/ (double) bookWidth;
		return (int) ((double) this.document.getBaseWidth() * ratio);
	}

	private Pattern getChapterRangePattern() {
		if (this.chapterRangePattern == null) {
			String separator = this.chapterRangeSeparator;
			String rangeSep = separator.equals("-") ? separator + "\\u2011" : separator;
			// Group 1 is the first number and group 2 the optional end, so "4-7" gives 4 and 7 and
			// "12" gives 12 with group 2 null; the separator sits in a character class, so each of
			// its characters is accepted alone.
			this.chapterRangePattern = this.compileLinkPattern("(\\d{1,3})(?:[\\u200f]?[" + rangeSep + "](\\d{1,3}))?");
		}

		return this.chapterRangePattern;
	}

	/**
	 * A named book must exist; when a chapter is given, the named book, or fallbackBook if none is
	 * named, must also be enabled for the reference's book name, and a missing book makes it
	 * hidden.
	 */
	private boolean isReferenceVisible(final Reference ref, final Bible fallbackBook) {
		boolean visible = ref.hasBook() ? this.book.hasBookNamed(ref.getBookId()) : true;
		if (visible && ref.hasChapter()) {
			Bible bible = fallbackBook;
			if (ref.hasBook()) {
				bible = this.book.findBook(ref.getBookId());
			}

			return bible != null ? bible.isEnabledFor(ref.getBookName()) : false;
		} else {
			return visible;
		}
	}

	private void appendCollapsibleStyles(final StringBuilder builder) {
		// The button shows a plus sign, which the active class turns into a minus; max-height 0
		// hides the element and the transition animates its opening.
		appendLine(builder, ".collapsible-button { cursor: pointer; padding: 10px; width: 100%; border: none; text-align: left; outline: none; }");
		appendLine(builder, ".collapsible-button:after { content: '\\002B'; color: white; font-weight: bold; float: right; margin-left: 5px; }");
		appendLine(builder, ".active:after { content: '\\2212'; }");
		appendLine(builder, ".collapsible-element { padding: 0; max-height: 0; overflow: hidden; transition: max-height 0.2s ease-out; }");
	}

	/**
	 * Entries without text after splitting are dropped, so ",a,,b" yields [a, b].
	 */
	private List splitCommaList(final String segment) {
		List values = new ArrayList();
		Iterator parts = StringUtils.splitTrimmed(segment, ',', true).iterator();

		while (parts.hasNext()) {
			String value = (String) parts.next();
			if (StringUtils.hasText(value)) {
				values.add(value);
			}
		}

		return values;
	}

	private Pattern getVerseRangePattern() {
		if (this.chordPattern == null) {
			String separator = this.hyphen;
			String verseSep = separator.equals("-") ? separator + "\\u2011" : separator;
			// Same shape as the chapter-range pattern, but built from the verse-range separator.
			this.chordPattern = this.compileLinkPattern("(\\d{1,3})(?:[\\u200f]?[" + verseSep + "](\\d{1,3}))?");
		}

		return this.chordPattern;
	}

	private boolean matchesPattern(final String value) {
		if (this.titlePattern == null) {
			this.titlePattern = PatternCache.create();
		}

		// The whole value must match, not just a part of it.
		return this.titlePattern.matcher(value).matches();
	}

	/**
	 * Steps through the list across calls with the shared counter, so three calls on a three-item
	 * list return items 0, 1 and 2, and a fourth returns item 0 again; a null or empty list
	 * returns "" and leaves the counter unchanged.
	 */
	private String nextRotatedItem(final List items) {
		if (items != null && !items.isEmpty()) {
			int itemCount = items.size();
			String item = (String) items.get(this.rotationIndex % itemCount);
			++this.rotationIndex;
			return item;
		} else {
			return "";
		}
	}

	private boolean shouldDisplayVideos(Publication chapter) {
		// Unless the book is a supported one, videos always show; for supported books only a
		// setting that parses to HIDDEN turns them off, and the default is NORMAL.
		String value = this.buildDivFor("display-videos-in-bible-text", VideoVisibility.NORMAL.value());
		VideoVisibility visibility = VideoVisibility.parse(value);
		return !Publication.isSupportedBook(chapter) || visibility != VideoVisibility.HIDDEN;
	}

	private void renderRange(final Chapter chapter, final ParagraphState segments, final int start, final int end) {
		chapter.render(segments, this.getStyleMap(), start, end);
	}

	private int getOffset(final Bible bible, final Publication publication) {
		return this.document.getBaseOffset();
	}

	private String keepShortLinesTogether(String text) {
		List ranges = this.findWordRanges(text);
		if (ranges.size() > 1) {
			int first = ranges.size() - 2;
			IndexPair last = (IndexPair) ranges.get(ranges.size() - 1);
			// Finds the first of the trailing words that together take at most 14 visible characters
			if (this.countVisibleChars(text, ((IndexPair) ranges.get(first)).getStart(), last.getEnd() + 1) <= 14) {
				while (first > 0
						&& this.countVisibleChars(text, ((IndexPair) ranges.get(first - 1)).getStart(), last.getEnd() + 1) <= 14) {
					--first;
				}

				StringBuilder builder = new StringBuilder(text);
				boolean changed = false;
				// Joins those words with non-breaking spaces
				for (int i = ranges.size() - 1; i > first; --i) {
					IndexPair previous = (IndexPair) ranges.get(i - 1);

					for (int pos = ((IndexPair) ranges.get(i)).getStart() - 1; pos > previous.getEnd(); --pos) {
						if (Character.isWhitespace(builder.charAt(pos)) && !this.isInsideTag(builder, pos)) {
							builder.replace(pos, pos + 1, nonBreakingSpace);
							changed = true;
						}
					}
				}

				if (changed) {
					text = builder.toString();
				}
			}
		}
		return text;
	}

	private void appendFooterLines(final StringBuilder builder, final String text) {
		List footerLines = StringUtils.splitLines(text);

		// Each line of the text gets its own footer-line div with a footer span.
		for (String footerLine : (List<String>) footerLines) {
			builder.append("<div class=\"footer-line\">");
			builder.append("<span class=\"footer\">");
			builder.append(footerLine);
			builder.append("</span>");
			builder.append("</div>");
		}

	}

	/**
	 * The first value found wins: publication settings, then the bible's defaults, then its
	 * default style, otherwise "".
	 */
	private String getLabelText(final Bible bible, final Publication publication) {
		if (publication != null && publication.getSettings().hasValue()) {
			return publication.getSettings().getValue();
		} else if (bible != null && bible.getDefaults().hasValue()) {
			return bible.getDefaults().getValue();
		} else {
			return bible != null && bible.getDefaultStyle().isDefined() ? bible.getDefaultStyle().getValue() : "";
		}
	}

	private void notifyListener(final Bible bible, final Publication chapter, final Chapter source) {
		// Without a listener loading is not reported.
		if (this.bookWriter != null) {
			this.bookWriter.onLoaded(bible, chapter, source);
		}

	}

	private void setChapterSeparator(final String separator) {
		this.chapterSeparator = separator;
		// Cached patterns built with the old separator are dropped so the next call rebuilds them.
		this.clearPatterns();
	}

	private String getProgressButtonClass() {
		return "plan-progress-button";
	}

	private String buildReferenceLinks(final String text, final StyleContext context, final SearchResults results,
			final Bible bible, final String title, final String bookName, final String versePrefix,
			final String leadingText, final String trailingText, final String verseList) {
		// A first pass counts the matches so the last link can carry trailingText; reset then
		// rewinds the matcher for the real pass.
		Matcher matcher = this.getChapterRangePattern().matcher(verseList);

		int matchCount = 0;
		while (matcher.find()) {
			++matchCount;
		}

		matcher.reset();
		String link = "";
		boolean isFirst = true;
		int matchIndex = 0;

		while (matcher.find()) {
			String startVerse = matcher.group(1);
			String endVerse = matcher.group(2);
			boolean rtl = this.containsRtlMark(text);
			// The label always uses chapterRangeSeparator even when the text held a non-breaking
			// hyphen, with an RLM mark before it when the text contains one.
			String label = endVerse != null ? (rtl ? startVerse + '\u200f' + this.chapterRangeSeparator + endVerse
					: startVerse + this.chapterRangeSeparator + endVerse) : startVerse;
			Reference reference = new Reference(bookName, startVerse, "");
			reference.setEndVerse(endVerse);
			String href = this.buildCrossRefLink(bible, reference, context);
			results.addResult(reference);
			// Only the first link gets leadingText and versePrefix, and later ones are joined with
			// the audioPath field and a space. For "4-7,9" with prefix "3:", leading "John ",
			// trailing ";", "-" ranges and "," joining, the links read "John 3:4-7" and "9;"; an
			// empty list returns "".
			if (isFirst) {
				String prefixed = versePrefix + label;
				String fullLabel = leadingText + prefixed;
				if (matchIndex == matchCount - 1) {
					fullLabel = fullLabel + trailingText;
				}

				link = this.formatLinkWithTitle(href, fullLabel, title);
				isFirst = false;
			} else {
				if (matchIndex == matchCount - 1) {
					label = label + trailingText;
				}

				link = link + this.audioPath + " " + this.formatLinkWithTitle(href, label, title);
			}
			++matchIndex;
		}

		return link;
	}

	private void setVerseRangeSeparator(final String separator) {
		this.hyphen = separator;
		// Drops the cached patterns built with the old separator.
		this.clearPatterns();
	}

	private void addKeywordSegment(final Bible bible, final String keywordText, final List segments, final int startIndex) {
		if (this.glossPattern == null) {
			// Group 1 is the text between "\k " and "\k*" and group 2 the rest; [\s\S] also spans
			// line breaks.
			this.glossPattern = this.compileLinkPattern("\\\\k ([\\s\\S]*?)\\\\k\\*([\\s\\S]*)");
		}

		Matcher matcher = this.glossPattern.matcher(keywordText);
		if (matcher.find()) {
			String keyword = matcher.group(1);
			VerseContent content = bible.getVerseIndex().getContent(keyword.trim());
			// A marker segment with style "m" carrying the whole starting segment's text opens the
			// entry.
			TextSegment marker = new TextSegment("m", "", ((TextSegment) segments.get(startIndex)).getText());
			content.getItems().add(marker);

			int i = startIndex + 1;
			// Following segments are copied until one contains "\k" or the list ends.
			while (i < segments.size()) {
				TextSegment segment = (TextSegment) segments.get(i);
				if (segment.getText().contains("\\k")) {
					break;
				}
				TextSegment copy = new TextSegment(segment);
				content.getItems().add(copy);

				++i;
			}

			// A trailing section heading is taken back out of the entry.
			TextSegment last = content.getItems().last();
			if (last != null && StyleUtils.typesOf(this.getStyleMap().styleOf(last.getStyleName())).contains(SectionType.SECTION_HEADING)) {
				content.getItems().remove(last);
			}

		}
	}

	private String buildChapterFileName(final Bible bible, final Reference reference) {
		// The book index is stored 0-based, so 1 is added for the file prefix; a verse becomes a
		// "#v" fragment after the ".xhtml" name.
		String prefix = StringUtils.padLeft(bible.getBookIndex(reference.getBookName()) + 1, 2);
		String filename = prefix + '-' + reference.getBookName() + '-' + StringUtils.padLeft(reference.getChapter(), 3) + ".xhtml";
		if (reference.hasVerse()) {
			filename = filename + "#v" + reference.getVerse();
		}

		return filename;
	}

	private String getBookDisplayName(final String key) {
		String name;
		// Keys without an alias are returned unchanged.
		if ((name = (String) bookNames.get(key)) == null) {
			name = key;
		}

		return name;
	}

	private void sortBookAbbreviations() {
		List codes = StringUtils.splitFields(this.bodyClass, '|');
		// Longest abbreviations first, so that the pattern prefers them
		Collections.sort(codes, new Comparator() {
			public int compare(final String first, final String second) {
				return Integer.compare(second.length(), first.length());
			}

			@Override
			public int compare(Object first, Object second) {
				return this.compare((String) first, (String) second);
			}
		});
		StringBuilder builder = new StringBuilder();

		String code;
		// The update clause appends each code after its "|" separator.
		for (Iterator codesList = codes.iterator(); codesList.hasNext(); builder.append(code)) {
			code = (String) codesList.next();
			if (builder.length() > 0) {
				builder.append("|");
			}
		}

		this.bodyClass = builder.toString();
	}

	private void appendTitle(final Publication publication, final Chapter chapter) {
		String title = publication != null ? publication.getBookName() : "";
		if (chapter != null) {
			// An introduction chapter is labelled "i"; with no publication the title starts with
			// the space.
			title += " " + (chapter.isIntroduction() ? "i" : chapter.getPageLabel());
		}

		this.writeLine("<title>" + title + "</title>");
	}

	private String buildFooter(final Bible bible, final Publication publication) {
		if (bible != null) {
			BookList footerList;
			// A publication's own index store is preferred over the bible's footer list.
			if (publication != null && publication.hasIndexStore()) {
				footerList = publication.getIndexStore();
			} else {
				footerList = bible.getFooterList();
			}

			if (footerList != null && !footerList.isEmpty()) {
				// Images in the loaded text are linked before its markdown links are converted.
				String footerText = this.book.loadFooterText(footerList.getFooterPath());
				footerText = this.linkImageFiles(footerText);
				return this.convertMarkdownLinks(footerText, "footer");
			}
		}
		return "";
	}

	private LevelMap getTextSource(final Publication publication, final Chapter chapter) {
		// Returns null when there is no publication or no section for the chapter.
		ParseContext context = publication != null ? publication.getSectionFor(chapter) : null;
		return context != null ? context.getLevelMap() : null;
	}
}
