/*
 * Renders chapter text into HTML for the app, EPUB or HTML output. It opens each verse with its
 * anchor, audio phrase state and verse number, and it pulls the segments of a single verse out for
 * verse-by-verse display. It also emits the JavaScript used for selection, highlighting, bookmarks
 * and video playback, and builds the book and chapter navigation bar. loadSettings and
 * loadDisplayFlags copy publication and app settings into fields. Per-verse progress travels in
 * the VerseRequest, and rotationIndex carries lettered callers from one callerSymbol call to the
 * next.
 */
package app.booklist;

import app.hints.HintEntry;
import app.hints.RenderHint;
import app.html.HtmlRenderer;
import app.model2.Catalog;
import app.publication.Bible;
import app.publication.BookPosition;
import app.publication.Chapter;
import app.publication.Publication;
import app.publication.ParagraphState;
import app.publication.ParseLevel;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.publication.Segment;
import app.publication.StyleContext;
import app.publication.VerseRange;
import app.publication.VerseWriter;
import app.rules.Placement;
import app.rules.RuleItem;
import app.styles.ElementType;
import app.styles.ElementTypes;
import app.theme.AppSettings;
import app.theme.Layout;
import app.theme.TextFormat;
import app.util.StringUtils;
import java.util.AbstractCollection;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChapterHtmlRenderer extends MarkupProcessor {
	/**
	 * Matches one bracketed chord such as [Am7], [F#maj7#11], [C/G] or [N.C.], with group 1
	 * holding the text inside the brackets. The quality group may repeat zero times, so a bare
	 * root such as [D] also matches.
	 */
	private static final Pattern CHORD_PATTERN = Pattern.compile(
		"\\[" + 
	    "((?:N\\.?C\\.?)|" +     // No Chord variants: NC, N.C., N.C
	    "(?:[A-G](?:[#b])?" +   // Root note: A-G with optional # or b
	    "(?:" +
	    "(?:maj|min|dim|aug|sus|add|m)?" + // Chord type
	    "[0-9]*" +              // Chord extension (optional numbers, e.g., 7, 9, 11, 13)
	    "(?:[#b][0-9]*)?" +     // Alterations like #9, b5, #11 (optional)
	    ")*" +                  // Repeat chord quality parts if needed (like maj7#11)
	    "(?:/[A-G](?:[#b])?)?" + // Optional slash chord like /G or /F#
	    ")" +
	    ")\\]"
	);	
	/**
	 * Supplies the settings whose dark-theme flag chooses the note icon colour.
	 */
	private ScriptureReader book;	
	/**
	 * Supplies the default chapter number layout and the display options read by loadDisplayFlags.
	 */
	private AppSettings document;
	/**
	 * Set from the "show-footnotes" property in loadSettings.
	 */
	private boolean cacheEnabled;
	private boolean crossrefsEnabled;
	/**
	 * Set from the "show-scripture-refs" property.
	 */
	private boolean inlineStyles;
	/**
	 * True only when both "wj-enabled" and "show-red-letters" are enabled.
	 */
	private boolean hasScripts;
	/**
	 * Set from the "show-glossary-words" setting.
	 */
	private boolean inlineFootnotes;
	private boolean showExplanatoryTextBox;
	private boolean explanatoryTextCollapsible;
	private TextFormat footnoteMode;
	private TextFormat crossRefMode;
	/**
	 * Holds the raw "footnote-caller-symbol" property, which is split into footnoteMarkers.
	 */
	private String currentVerseText;
	private String crossRefCallerSymbol;
	private List footnoteMarkers;
	private List crossRefMarkers;
	private String audioPhraseEndChars;
	private String sectionTitle;
	private String chapterRangeSeparator;
	/**
	 * Holds the "ref-verse-list-separator" property, default ",".
	 */
	private String audioPath;
	/**
	 * Holds the "ref-extra-material" property; when it is non-empty, loadSettings also sorts
	 * abbreviations and loads default styles.
	 */
	private String bodyClass;
	private boolean showChapterNumbers=true;
	/**
	 * Set from shouldShowVerseNumbers for the book being shown.
	 */
	private boolean hasIntro=true;
	/**
	 * Set from the "show-illustrations" setting.
	 */
	private boolean audioHighlight=false;
	private boolean zoomIllustrations=false;
	/**
	 * True when the display option is not enabled, the inverse of the setting it reads.
	 */
	private boolean showAnnotations=false;
	/**
	 * Counter behind lettered callers: 0 gives 'a', 25 gives 'z' and 26 wraps back to 'a'.
	 */
	private int rotationIndex=0;
	/**
	 * Replaced for each printed verse in writeVerse from the hint's getKanjiHint lookup.
	 */
	private RenderHint audioRefs;
	/**
	 * Replaced for each printed verse from the hint's getMandarinHint lookup.
	 */
	private RenderHint endMarkup;	
	private String layoutSuffix;
	
	/**
	 * Appends the page script for tapping and selecting text blocks, applying highlight pens, and
	 * adding or removing bookmark icons.
	 */
	private void writeSelectionScript(StringBuilder oDoc) {
		appendClickScript(oDoc);
        appendSelectionScript(oDoc);

		appendLine(oDoc, "els = document.getElementsByTagName('div');");
		appendLine(oDoc, "");
		appendLine(oDoc, "for (var i = 0; i < els.length; i++) {");
		// Only divs with the 'seltxt' class and a non-empty id get the click handler.
		appendLine(oDoc, "    if ((els[i].className.indexOf('seltxt') >= 0) && (els[i].id != '')) {");
		appendLine(oDoc, "        els[i].addEventListener('click', onClickText, false);");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function modifyClassOfElements(id, clsName, select) {");
		appendLine(oDoc, "    modifyClassOfElement(id, clsName, select);");
		appendLine(oDoc, "");
		// Character codes 97 to 122 are 'a' to 'z', so after the base id it tries id+'a', id+'b'
		// and so on, stopping at the first letter with no matching element.
		appendLine(oDoc, "    for (var i = 97; i <= 122; i++) {");
		appendLine(oDoc, "        var letter = String.fromCharCode(i);");
		appendLine(oDoc, "        if (!modifyClassOfElement(id + letter, clsName, select)) { break; }");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		// Walks id, then id+'+1', id+'+2' and so on until an element is missing, returning true if
		// the base element existed.
		appendLine(oDoc, "function modifyClassOfElement(id, clsName, select) {");
		appendLine(oDoc, "    var found = false;");
		appendLine(oDoc, "    var i = 0;");
		appendLine(oDoc, "    var el = document.getElementById(id);");
		appendLine(oDoc, "");
		appendLine(oDoc, "    while (el) {");
		appendLine(oDoc, "        if (select) {");
		appendLine(oDoc, "            if (el.className.indexOf(clsName) < 0) {");
		appendLine(oDoc, "                el.className = clsName + ' ' + el.className;");
		appendLine(oDoc, "            }");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "        else {");
		appendLine(oDoc, "            el.className = el.className.replace(clsName, '');");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "        i++;");
		appendLine(oDoc, "        el = document.getElementById(id + '+' + i);");
		appendLine(oDoc, "        found = true;");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "");
		appendLine(oDoc, "    return found;");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function isSelectableText(target) {");
		appendLine(oDoc, "    return (target.className.indexOf('seltxt') >= 0);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function isClickable(target) {");
		appendLine(oDoc, "    return (target.tagName == 'A');");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function selectElements(id) {");
		appendLine(oDoc, "    modifyClassOfElements(id, 'selected', true);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function deselectElements(id) {");
		appendLine(oDoc, "    modifyClassOfElements(id, 'selected', false);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function deselectAllElements() {");
		appendLine(oDoc, "    var els = document.getElementsByTagName('div');");
		appendLine(oDoc, "    for (var i = 0; i < els.length; i++) {");
		appendLine(oDoc, "        if (els[i].id != '') {");
		appendLine(oDoc, "            els[i].className = els[i].className.replace('selected', '');");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function highlightElements(id, penIndex) {");
		appendLine(oDoc, "    var styleName = 'hlp' + penIndex;");		
		appendLine(oDoc, "    modifyClassOfElements(id, styleName, true);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function removeHighlightingFromElements(id) {");
		// Clears all ten pen classes, hlp0 to hlp9, because the page does not record which pen was
		// applied.
		appendLine(oDoc, "    for (var penIndex = 0; penIndex < 10; penIndex++) {");
		appendLine(oDoc, "        var styleName = 'hlp' + penIndex;");		
		appendLine(oDoc, "        modifyClassOfElements(id, styleName, false);");
		appendLine(oDoc, "    }");		
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		// Reduces an element id to its verse id, for example 'v12-14b+2' becomes 'v12-14b' and
		// then 'v12-14', cutting everything after the first number or number range.
		appendLine(oDoc, "function removeIdSuffixes(id) {");
		appendLine(oDoc, "    if (id.indexOf('+') > 0) {");
		appendLine(oDoc, "        id = id.substring(0, id.indexOf('+'));");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "");
		appendLine(oDoc, "    var num = id.match(/[0-9]+(-[0-9]+)?/)[0];");
		appendLine(oDoc, "    if (num) {");
		appendLine(oDoc, "        id = id.substring(0, id.indexOf(num) + num.length);");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "");
		appendLine(oDoc, "    return id;");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");		
		
		// The icon URL is resolved in Java and written as a literal into the generated addBookmark
		// function.
		String bookmarkUrl = bookmarkIconUrl();
		appendLine(oDoc, "function addBookmark(sectionId, linkIndex) {");
		appendLine(oDoc, "    var parentElement = document.getElementById('bookmarks' + sectionId);");
		appendLine(oDoc, "    var bookmarkSpan = document.createElement('span');");
		appendLine(oDoc, "    bookmarkSpan.id = 'bookmark' + linkIndex;");
		// The link target 'B-' plus the index lets a tap on the bookmark be mapped back to that
		// bookmark.
		appendLine(oDoc, "    bookmarkSpan.innerHTML = '<a href=\"B-' + linkIndex + '\">' + '<img src=\"" + bookmarkUrl + "\" class=\"annotation-bookmark\"/>' + '</a>';");
		appendLine(oDoc, "    parentElement.appendChild(bookmarkSpan);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function removeBookmark(index) {");
		appendLine(oDoc, "    var el = document.getElementById('bookmark' + index);");
		appendLine(oDoc, "    el.parentNode.removeChild(el);");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");	
	}
	
	private String bookmarkIconUrl() {
		return getImageUrl("ic_bookmark_24_red.png");
	}
	
	/**
	 * Returns the index of the '[' opening the next chord at or after currentPos, or -1 if none
	 * remains. Matcher.find(int) resets the matcher and throws if currentPos is outside
	 * 0..line.length().
	 */
	private int findChordStart(String line, int currentPos) {
	    Matcher matcher = CHORD_PATTERN.matcher(line);
	    if (matcher.find(currentPos)) {
	        return matcher.start();
	    }
	    return -1;
	}

	/**
	 * Scans forward from verseIndex and returns false at the first segment with text that comes
	 * before a segment of type "v". It returns true when a "v" segment is reached or the list runs
	 * out. The first get requires verseIndex to be below paragraphs.size().
	 */
	private boolean hasNoTextBeforeVerse(ParagraphState paragraphs, int verseIndex) {
		Segment currentSeg = (Segment)paragraphs.get(verseIndex);
		
		while (verseIndex < paragraphs.size() && !currentSeg.getType().equals("v")) {
			if (currentSeg.hasText()) {
				return false;
			}
			else {
				verseIndex++;
				if (verseIndex < paragraphs.size()) {
					currentSeg = (Segment)paragraphs.get(verseIndex);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Opens a verse: it closes any open block and paragraph, sets the verse and audio state on the
	 * request, and writes the block wrapper, anchor, pending text, BEFORE content, drop cap, text
	 * div and verse number, in that order.
	 */
	private void writeVerse(ParagraphState paragraphs, StringBuilder oDoc, StyleContext style, 
				VerseRequest request, int paragraphIndex, boolean isAttribute, Segment segment, 
				RenderHint kanjiHint, boolean layoutAllowed) {
		// Closing the open block and paragraph first keeps the verse wrapper from being nested
		// inside them.
		endOpenBlock(oDoc, request);
		endPendingParagraph(oDoc, style, request);
		
		boolean verseTextFollows = hasTextAhead(paragraphs, request.getText(), paragraphIndex);
		// An attribute segment opens a verse only when verse text follows it, while ordinary
		// segments always do.
		boolean printVerse = (!isAttribute || verseTextFollows);
		
		if (printVerse) {
			request.setVerseNumber(segment.getVerseNumber());
			
			if (request.isScripture() && request.getChapter().hasAudio()) {
				// With no audio index, or no entry for this verse, the parse level falls back to
				// NONE and the label to "".
				VerseWriter verseLine = (request.hasAudioIndex() ? request.getAudioIndex().getEntry(request.getVerseNumber()) : null);
				request.setParseLevel(verseLine != null ? verseLine.getParseLevel() : ParseLevel.NONE);
				request.setPhraseLabel(verseLine != null ? verseLine.getLabel() : "");
				request.setPhraseIndex(0);
				
				// Phrase lookup applies only at verse-level parsing, and every other level leaves
				// hasPhrases false.
				if (request.getParseLevel() == ParseLevel.VERSE_LEVEL) {
					request.setHasPhrases(request.getAudioIndex().hasPhrases(request.getVerseNumber(), ""));
				}
				else {
					request.setHasPhrases(false);
				}									
			}
			
			// Numbered blocks get a class suffix and the id "verseblock-" plus the verse number,
			// plain blocks use "verse-block", and otherwise at most a space separates the verse
			// from the previous one.
			if (request.useNumberedVerseBlocks()) {
				String className = "verse-block-" + request.getVerseBlockSuffix();
				oDoc.append(HtmlRenderer.NEWLINE);
				oDoc.append("<div class=\"");
				oDoc.append(className);
				oDoc.append("\" id=\"verseblock-");
				oDoc.append(request.getVerseNumber());
				oDoc.append("\" >");
			}
			else if (request.useVerseBlocks()) {
				openDiv(oDoc,"verse-block");
			}
			else if (request.needsVerseSeparator()) {
				oDoc.append(" ");
			}
			
			switch (outputType) {
			case APP:
				break;
				
			case EPUB:
			case HTML:
				// EPUB and HTML output get an empty anchor "v" plus the HTML-safe verse number for
				// in-page links, while APP output gets no anchor.
				String verseId = StringUtils.toHtmlId(request.getVerseNumber());
				oDoc.append("<a id=\"");
				oDoc.append("v");
				oDoc.append(verseId);
				oDoc.append("\"></a>");				
				break;
			}
			
			request.setVerseStarted(true);
		}
		
		// Pending text is written after the verse wrapper so that it lands inside the wrapper, and
		// it is cleared so it is written once.
		if (request.hasPendingText()) {
			oDoc.append(request.getPendingText());
			request.clearPendingText();
			request.setPendingTextWritten(true);
		}
		
		renderAnyContent(RuleItem.BEFORE, oDoc, style, request);
		
		// The drop cap text is cleared after writing so it appears only once, and paragraphStarted
		// is reset.
		if ((request.getChapterNumberLayout() == Layout.DROP_CAP) && request.hasDropCap()) {
			appendDropCap(oDoc, request);
			request.setDropCapText("");
			request.setParagraphStarted(false);
		}
		
		if (printVerse) {
			String verseNum = request.getVerseNumber();
			HintEntry hint = kanjiHint.getHint(verseNum);
			audioRefs = kanjiHint.getKanjiHint(verseNum);
			endMarkup = kanjiHint.getMandarinHint(verseNum);
			
			if (request.getParseLevel() == ParseLevel.PHRASE_LEVEL) {
				// At phrase-level parsing the text div id names the current phrase rather than the
				// whole verse.
				appendTextDiv(oDoc, VerseWriter.phraseId(verseNum, request.getPhraseIndex()), hint, request);
			}
			else {
				appendTextDiv(oDoc, verseNum, hint, request);
			}
			
			request.setTextPosition(0);
			
			String verseText = request.getText();
			String displayNum = verseNum;
			
			// A printable verse number may be given between \vp and \vp*
			if (verseText.startsWith("\\vp")) {
				int delimPos = verseText.indexOf("\\vp*");
				if (delimPos > 0) {
					displayNum = verseText.substring(4, delimPos).trim();
					verseText = verseText.substring(delimPos + 4).trim();
				}
			}
			
			request.setText(verseText);
			
			// Verse 1 loses its number only under drop-cap layout, and only when layout is allowed
			// and showFirstVerseNumber is off, because the drop cap stands in for it there.
			if (!verseNum.equals("1") || request.showFirstVerseNumber() || (request.getChapterNumberLayout() != Layout.DROP_CAP) || !layoutAllowed) {
				appendVerseNumber(displayNum, oDoc, request);
			}
		}
	}

	/**
	 * Appends page functions that swap a container's contents for an HLS player, an iframe, an MP4
	 * player or nothing.
	 */
	private void writeVideoScript(StringBuilder oDoc) {
		appendLine(oDoc, "function playOnlineVideo(id, url) {");
		appendLine(oDoc, "    var el = document.getElementById(id);");
		appendLine(oDoc, "    var htmlVideo = \"\";");
		// ".m3u8" streams get a uniquely named video element, fed through hls.js when supported or
		// through native HLS playback; any other URL is embedded in an iframe.
		appendLine(oDoc, "    if (url.includes(\".m3u8\")) {");
		appendLine(oDoc, "        var videoId = \"video-\" + Date.now();");
		appendLine(oDoc, "        htmlVideo = \"<video id='\" + videoId + \"' controls></video>\";");
		appendLine(oDoc, "        el.innerHTML = htmlVideo;");
		appendLine(oDoc, "        var video = document.getElementById(videoId);");
		appendLine(oDoc, "        if (Hls.isSupported()) {");
		appendLine(oDoc, "            var hls = new Hls();");
		appendLine(oDoc, "            hls.loadSource(url);");
		appendLine(oDoc, "            hls.attachMedia(video);");
		appendLine(oDoc, "            hls.on(Hls.Events.MANIFEST_PARSED, function() { video.play(); });");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "        else if (video.canPlayType(\"application/vnd.apple.mpegurl\")) {");
		appendLine(oDoc, "            video.src = url;");
		appendLine(oDoc, "            video.addEventListener(\"canplay\", function() { video.play(); });");
		appendLine(oDoc, "        }");
		appendLine(oDoc, "    } else {");
		appendLine(oDoc, "        htmlVideo = \"<iframe src=\\\"\" + url + \"\\\" \" +");
		appendLine(oDoc, "            \"frameborder=\\\"0\\\" \" +");
		appendLine(oDoc, "            \"referrerpolicy='strict-origin-when-cross-origin' \" +");
		appendLine(oDoc, "            \"webkitallowfullscreen mozallowfullscreen allowfullscreen allow=\\\"autoplay\\\">\";");
		appendLine(oDoc, "        el.innerHTML = htmlVideo;");
		appendLine(oDoc, "    }");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function playVideoFile(id, filename) {");
		appendLine(oDoc, "    var el = document.getElementById(id);");
		appendLine(oDoc, "    var htmlVideo = \"<video controls autoplay>\";");
		appendLine(oDoc, "    htmlVideo = htmlVideo + \"<source src=\\\"\" + filename + \"\\\" type=\\\"video/mp4\\\">\";");
		appendLine(oDoc, "    htmlVideo = htmlVideo + \"</video>\";");
		appendLine(oDoc, "    el.innerHTML = htmlVideo;");
		appendLine(oDoc, "}");
		appendLine(oDoc, "");
		appendLine(oDoc, "function resetVideo(id, url) {");
		appendLine(oDoc, "    var el = document.getElementById(id);");
		appendLine(oDoc, "    el.innerHTML = \"\";");
		appendLine(oDoc, "}");
	}

	/**
	 * Picks the caller text for a note. ABC and a default symbol of "+" both take the next letter
	 * from rotationIndex, CUSTOM_SYMBOL returns crossRefSymbol, CUSTOM_SEQUENCE rotates through
	 * crossRefMarkers, and a null mode is treated as DEFAULT. The crossRefMarkers parameter
	 * shadows the field of the same name.
	 */
	private String callerSymbol(String defaultSymbol, TextFormat xrefMode, String crossRefSymbol, List crossRefMarkers) {
		String out = defaultSymbol;
		
		if (xrefMode == null) {
			xrefMode = TextFormat.DEFAULT;
		}
		
		switch (xrefMode) {
		case ABC:
			out = Character.toString((char)(97 + (rotationIndex % 26)));
			rotationIndex++;
			break;
		
		case CUSTOM_SYMBOL:
			out = crossRefSymbol;
			break;
			
		case CUSTOM_SEQUENCE:
			out = nextRotatedItem(crossRefMarkers);
			break;			
			
		default:
			if (out.equals("+")) {
				out = Character.toString((char)(97 + (rotationIndex % 26)));
				rotationIndex++;				
			}
			
			break;	
		}
		
		return out;
	}
		
	/**
	 * Chooses the white note icon for a dark theme and the black one otherwise.
	 */
	private String noteIconUrl() {
		String filename = (book.getSettings().isDarkTheme() ? "ic_note_24_white.png" : "ic_note_24_black.png");
		return getImageUrl(filename);
	}
    
	/**
	 * Returns true only when reference parsing is enabled and either an introduction has
	 * "ref-parse-introductions" set, or non-scripture or glossary text has "ref-parse-glossary"
	 * set.
	 */
	private static boolean shouldParseReferences(VerseRequest request) {		
		boolean parseRefs = false;
		
		if (request.isReferenceParsingEnabled()) {
			if (request.isIntroduction() && request.getBible().getProperties().getBoolean("ref-parse-introductions")) {
				parseRefs = true;
			}
			
			if (!request.isScripture() || ((request.getBook() != null) && request.getBook().isGlossary())) {
				if (request.getBible().getProperties().getBoolean("ref-parse-glossary")) {
					parseRefs = true;
				}
			}			
		}
		
		return parseRefs;
	}
	
	/**
	 * Closes the current paragraph, writes the trimmed text after the blocks, then marks a
	 * paragraph as started and resets the text so it is not written again.
	 */
	private void writeTextLine(StringBuilder oDoc, StyleContext style, VerseRequest request) {
		closeParagraph(oDoc, request);						
		appendAfterBlocks(oDoc, style, request.getText().trim());
		request.setParagraphStarted(true);
		request.resetText();
	}
	
	/**
	 * Writes every segment of the request's verse into a "verse-by-verse-verse" div. The scan
	 * starts at bookPosition's index and stores the index of the first segment past the verse, so
	 * the next call carries on from there. The verse is first mapped through resolveAudioRef,
	 * which may point into another chapter.
	 */
	private void writeVerseByVerse(int verseNum, BookPosition bookPosition, StringBuilder oDoc, 
			StyleContext style, VerseRequest request) {
		String suffix = "verse-by-verse-" + verseNum;
		String className = "verse-by-verse-verse " + suffix;
		String verseCaller = request.getVerseNumber();			
		Reference refRange = resolveAudioRef(request.getBook(), request.getChapter(), bookPosition, verseCaller);
		
		// When verse 1 and verse 2 both resolve to verse 0, nothing is written, not even the
		// opening div.
		if ((refRange != null) && (verseCaller != null) && (verseCaller.equals("1")) && (refRange.getVerse() == 0)) {
			Reference verse2Ref = resolveAudioRef(request.getBook(), request.getChapter(), bookPosition, "2");
			
			if ((verse2Ref != null) && (verse2Ref.getVerse() == 0)) {
				return;
			}				
		}

		String semicolonReplacement;
		Chapter currentChapter = bookPosition.getChapter();
		
		if (refRange != null) {
			// A reference into another chapter switches the scan to that chapter and notifies the
			// listener.
			if (refRange.getChapterNumber() != currentChapter.getNumber()) {
				currentChapter = bookPosition.getBook().getChapter(refRange.getChapterNumber());
				notifyListener(bookPosition.getBible(), bookPosition.getBook(), currentChapter);
			}
			
			semicolonReplacement = refRange.getVerseString();
		}
		else {
			semicolonReplacement = verseCaller;
		}	
		
		// The range is built only for a valid verse string, so exact-text matches still work
		// without one.
		VerseRange currentVerseRange = (VerseRange.isValid(semicolonReplacement) ? new VerseRange(semicolonReplacement) : null);
		boolean matchFound = false;
		openDiv(oDoc, className);
		// Starting at index 0 or below means the chapter's leading segments can still belong to
		// verse 0 or 1.
		boolean isFirstVerse=(bookPosition.getIndex() <= 0);
		
		for (int i=bookPosition.getIndex(); i<currentChapter.getSegments().size(); i++) {
			Segment nextSeg = (Segment)currentChapter.getSegments().get(i);
			String nextType = nextSeg.getType();
			AbstractCollection flowMarkup = ElementTypes.fromStyle(getStyleMap().getStyle(nextType));
			// Once a match is found, following segments that do not start a verse belong to it
			// automatically.
			boolean tagNewVerse = (matchFound && !nextSeg.startsVerse());
			
			if (!tagNewVerse && flowMarkup.contains(ElementType.VERSE_NUMBER)) {
				String nextVerseNum = nextSeg.getVerseNumber();
				
				// Example: for target "5", a segment numbered "4-6" matches because its range
				// contains 5; a single-number segment matches when its range intersects the target
				// range.
				if (nextVerseNum.equals(semicolonReplacement)) {
					tagNewVerse = true;
				}
				else if (nextVerseNum.contains("-")) {
					VerseRange nextVerseRange = new VerseRange(nextVerseNum);
					
					if (currentVerseRange == null) {
						currentVerseRange = new VerseRange(semicolonReplacement);
						tagNewVerse = currentVerseRange.intersects(nextVerseRange);
					}
					else {
						tagNewVerse = nextVerseRange.contains(currentVerseRange);
					}
				}
				else if (currentVerseRange != null) {
					tagNewVerse = new VerseRange(nextVerseNum).intersects(currentVerseRange);
				}
				
				isFirstVerse = false;
			}
			else if ((semicolonReplacement != null) && (semicolonReplacement.equals("0") || semicolonReplacement.equals("1")) && isFirstVerse && 
					(flowMarkup.contains(ElementType.PARAGRAPH) || nextType.equals("d"))) {
				tagNewVerse = true;
			}			
			
			if (tagNewVerse) {
				matchFound = true;
				
				// Headings other than "d" and blank lines are dropped. Paragraph, poetry and list
				// starts close the div and reopen it with the same classes to keep the breaks.
				if (!flowMarkup.contains(ElementType.SECTION_HEADING) || nextType.equals("d")) {
					if (!flowMarkup.contains(ElementType.BLANK_LINE)) {
						if (flowMarkup.contains(ElementType.PARAGRAPH) || flowMarkup.contains(ElementType.POETRY) || flowMarkup.contains(ElementType.LIST)) {
							oDoc.append("</div><div class=\"");
							oDoc.append(className);
							oDoc.append("\">");
						}
						
						String nextSegText = nextSeg.getText();
						
						if (StringUtils.isNotEmpty(nextSegText)) {
							oDoc.append(expandInlineMacros(bookPosition.getBible(), bookPosition.getBook(), nextSegText, style, request));
						}
					}
				}
			}
			else if (matchFound) {
				bookPosition.setIndex(i);
				break;
			}
		}
		
		appendTextDivEnd(oDoc);				
	}

	/**
	 * A non-empty "chapter-number-format" in the book's config overrides the document's default
	 * layout.
	 */
	private Layout chapterNumberFormat(Publication bookForNav) {
		Layout format = document.getChapterNumberLayout();
		
		if (bookForNav != null) {
			String formatName = bookForNav.getConfig().getValue("chapter-number-format");
			
			if (StringUtils.isNotEmpty(formatName)) {
				format = Layout.fromName(formatName);
			}			
		}
				
		return format;
	}
	
	/**
	 * Returns true when ch is in audioPhraseEndChars, or in previousChars when that is non-empty.
	 * For example, with ".!?" and ",", a ',' counts. With no end characters set, it always returns
	 * false.
	 */
	private boolean isSeparatorChar(char ch, String previousChars) {
		if (audioPhraseEndChars != null) {
			if (StringUtils.isNotEmpty(previousChars)) {
				return ((audioPhraseEndChars + previousChars).indexOf(ch) >= 0);
			}
			else if (audioPhraseEndChars.indexOf(ch) >= 0) {
				return true;
			}
			
		}
		
		return false;				
	}
	
	/**
	 * Calls reset() before reading anything, then copies the Bible's reference separators, caller
	 * formats and symbols, and study-box flags into fields. Defaults are ":" for chapter-verse,
	 * "-" for verse range, an em dash for chapter range and "," for verse lists. A null Bible
	 * skips all of this except setQuoteChars.
	 */
	private void loadSettings(Bible bible, Publication bookForNav) {
		reset();
		
		if (bible != null) {
			Catalog bibleProperties = bible.getProperties();
			inlineStyles = bibleProperties.getBoolean("show-scripture-refs");
			
			String separatorText = bibleProperties.getString("ref-chapter-verse-separator", ":");
			setChapterSeparator(separatorText);
			
			separatorText = bibleProperties.getString("ref-verse-range-separator", "-");
			setVerseRangeSeparator(separatorText);
			
			chapterRangeSeparator = bibleProperties.getString("ref-chapter-range-separator", "\u2014");
			audioPath = bibleProperties.getString("ref-verse-list-separator", ",");
			bodyClass = bibleProperties.getString("ref-extra-material", "");
			
			cacheEnabled = bibleProperties.getBoolean("show-footnotes");
			footnoteMode = bible.getFootnoteCallerFormat();
			String defaultSymbol = TextFormat.DEFAULT.getSymbol();
			currentVerseText = bibleProperties.getString("footnote-caller-symbol", defaultSymbol);
			footnoteMarkers = splitCommaList(currentVerseText);
			
			crossrefsEnabled = bibleProperties.getBoolean("show-cross-refs");
			crossRefMode = bible.getCrossRefCallerFormat();
			crossRefCallerSymbol = bibleProperties.getString("crossref-caller-symbol", defaultSymbol);
			crossRefMarkers = splitCommaList(crossRefCallerSymbol);
			
			showExplanatoryTextBox = bibleProperties.getBoolean("study-bible-explanatory-text-box");
			explanatoryTextCollapsible = bibleProperties.getBoolean("study-bible-explanatory-text-collapsible");
			
			if (StringUtils.isNotEmpty(bodyClass)) {
				sortBookAbbreviations();
				loadDefaultStyles();
			}
			
			// Depends on bookForNav, so the same Bible can give different results for different
			// books.
			hasIntro = shouldShowVerseNumbers(bookForNav);
		}
		
		setQuoteChars(bible);
	}
	
	/**
	 * The four links come, in order, from the header, summary, sidebar and footer HTML as previous
	 * book, previous chapter, next book and next chapter. href is passed on as the bar's class.
	 */
	private void writeChapterNavigation(StringBuilder oDoc, Publication bookForNav, Chapter currentChapter, String href) {
		String previousBook;
		String nextBook;
		String previousChapter;
		String nextChapter;
		
		previousBook = getHeaderHtml();
		previousChapter = getSummaryHtml();
		nextBook = getSidebarHtml();
		nextChapter = getFooterHtml();
		writeNavigationBar(oDoc, bookForNav, currentChapter, href, previousBook, previousChapter, nextBook, nextChapter);
	}

	/**
	 * Infers the separator from sample text: "3.16" gives ".", "3:16" gives ":", and anything else
	 * returns foundSeparator unchanged. The dot is tested first, so "1.2 and 3:4" gives ".".
	 */
	private String getChapterVerseSeparator(String chapterVerseSeparator, String foundSeparator) {
		if (StringUtils.isNotEmpty(chapterVerseSeparator)) {
			if (chapterVerseSeparator.matches(".*\\d+\\.\\d+.*")) {
				foundSeparator = ".";
			}
			else if (chapterVerseSeparator.matches(".*\\d+:\\d+.*")) {
				foundSeparator = ":";
			}
		}
		
		return foundSeparator;
	}

	/**
	 * APP output registers the target and returns "R-" plus its id, or "" without a style context.
	 * EPUB links only targets inside the book, and HTML always builds a file name.
	 */
	private String buildCrossRefLink(Bible masterBible, Reference targetRef, StyleContext p) {
		String link = "";		
		
		switch (outputType) {
		case APP:
			if (p != null) {
				link = "R-" + p.getLinkTargets().register(targetRef);				
			}
			break;
			
		case EPUB:
			if (isInBook(targetRef)) {
				link = buildChapterFileName(masterBible, targetRef);
			}
			
			break;
			
		case HTML:
			link = buildChapterFileName2(masterBible, targetRef);
			break;	
		}
		
		return link;
	}

	/**
	 * True when a reference placement points at the current book and chapter of the same Bible, or
	 * of no named Bible. The parsed Reference is stored as the placement's target so later calls
	 * reuse it.
	 */
	private boolean isSameReference(Bible masterBible, Publication bookForNav, Chapter currentChapter, Placement registration) {
		if (registration.isReference()) {
			Reference targetRef;
			
			if (registration.hasTarget()) {
				targetRef = (Reference)registration.getTarget();
			}
			else {
				targetRef = new Reference(registration.getText());
				registration.setTarget(targetRef);
			}
			
			if (targetRef.hasBibleId() && !targetRef.getBibleId().equals(masterBible.getId())) {
				return false;
			}
			
			if (targetRef.getBookId().equals(bookForNav.getBookId()) && 
					(targetRef.getChapterNumber() == currentChapter.getNumber())) {				
				return true;
			}
		}
		
		return false;
	}
	
	private void loadDisplayFlags() {
		showChapterNumbers = isSettingEnabled("show-chapter-numbers");
		audioHighlight = isSettingEnabled("show-illustrations");
		zoomIllustrations = isSettingEnabled("zoom-illustrations");
		hasScripts = isSettingEnabled("wj-enabled") && isSettingEnabled("show-red-letters");
		inlineFootnotes = isSettingEnabled("show-glossary-words");
		showAnnotations = !document.getOptions().getDisplay().isEnabled();
	}

	/**
	 * Writes the buttons in the order previous book, previous chapter, book title, chapter title,
	 * next chapter, next book. A pair of buttons appears when either of its links is non-empty.
	 * Chapter buttons are dropped for plan notes.
	 */
	public static void writeNavigationBar(StringBuilder oDoc, Publication bookForNav, 
			Chapter currentChapter, String navBarClass, String previousBook, 
			String previousChapter, String nextBook, String nextChapter) {
		String bookTitle = bookForNav.getName();
		boolean firstColumn = StringUtils.isNotEmpty(previousBook) || StringUtils.isNotEmpty(nextBook);
		boolean planNotes = Publication.isPlanNotes(bookForNav);
		boolean secondColumn = !planNotes && (StringUtils.isNotEmpty(previousChapter) || StringUtils.isNotEmpty(nextChapter));
		
		oDoc.append("<div class=\"");
		oDoc.append(navBarClass);
		oDoc.append("\">");
		oDoc.append(HtmlRenderer.NEWLINE);
		
		if (firstColumn) {
			oDoc.append("  ");
			StringBuilder writer = new StringBuilder();
			writer.append("<a href='");
			writer.append(previousBook);
			writer.append("' title='");
			writer.append(HtmlRenderer.translate("Navigation_Previous_Book"));
			writer.append("'>");
			writer.append("&nbsp;");
			writer.append("&lt;");
			writer.append("&lt;");
			writer.append("&nbsp;");
			writer.append("</a>");
			
			HtmlRenderer.appendSpan(oDoc, "button", writer.toString());
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		if (secondColumn) {
			oDoc.append("  ");
			StringBuilder writer = new StringBuilder();
			writer.append("<a href='");
			writer.append(previousChapter);
			writer.append("' title='");
			writer.append(HtmlRenderer.translate("Navigation_Previous_Chapter"));
			writer.append("'>");
			writer.append("&nbsp;");
			writer.append("&nbsp;");
			writer.append("&lt;");
			writer.append("&nbsp;");
			writer.append("&nbsp;");
			writer.append("</a>");
			
			HtmlRenderer.appendSpan(oDoc, "button",  writer.toString());							
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		oDoc.append("  ");			
		// The book title opens the book menu only when book links exist, and otherwise it is plain
		// text.
		String htmlBookTitle = "&nbsp;&nbsp;" + bookTitle + "&nbsp;&nbsp;";
		
		if (firstColumn) {	
			oDoc.append("<span id=\"book-selector\"><a href=\"#\" onclick=\"toggleBookMenu(); return false;\">");
			oDoc.append(htmlBookTitle);
			oDoc.append("</a></span>");
		}
		else {
			oDoc.append("<span id=\"book-selector\">");
			oDoc.append(htmlBookTitle);
			oDoc.append("</span>");
		}
		
		oDoc.append(HtmlRenderer.NEWLINE);
		
		if ((currentChapter != null) && !planNotes) {
			// Introductions show "i" instead of a chapter title, and no chapter title is written
			// for plan notes or a null chapter.
			String chapterTitle = currentChapter.isIntroduction() ? "i" : currentChapter.getTitle();			
			String htmlChapterTitle = "&nbsp;&nbsp;" + chapterTitle + "&nbsp;&nbsp;";				
			
			if (secondColumn) {	
				oDoc.append("<span id=\"chapter-selector\"><a href=\"#\" onclick=\"toggleChapterMenu(chapters, hasIntro, baseRef); return false;\">");
				oDoc.append(htmlChapterTitle);
				oDoc.append("</a></span>");
			}
			else {
				oDoc.append("<span id=\"chapter-selector\">");
				oDoc.append(htmlChapterTitle);
				oDoc.append("</span>");
			}
			
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		if (secondColumn) {
			oDoc.append("  ");
			StringBuilder writer = new StringBuilder();
			writer.append("<a href='");
			writer.append(nextChapter);
			writer.append("' title='");
			writer.append(HtmlRenderer.translate("Navigation_Next_Chapter"));
			writer.append("'>");
			writer.append("&nbsp;");
			writer.append("&nbsp;");
			writer.append("&gt;");
			writer.append("&nbsp;");
			writer.append("&nbsp;");
			writer.append("</a>");
			
			HtmlRenderer.appendSpan(oDoc, "button", writer.toString());
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		if (firstColumn) {
			oDoc.append("  ");
			StringBuilder writer = new StringBuilder();
			writer.append("<a href='");
			writer.append(nextBook);
			writer.append("' title='");
			writer.append(HtmlRenderer.translate("Navigation_Next_Book"));
			writer.append("'>");
			writer.append("&nbsp;");
			writer.append("&gt;");
			writer.append("&gt;");
			writer.append("&nbsp;");
			writer.append("</a>");
			
			HtmlRenderer.appendSpan(oDoc, "button", writer.toString());
			oDoc.append(HtmlRenderer.NEWLINE);
		}
		
		oDoc.append("</div>");
		oDoc.append(HtmlRenderer.NEWLINE);
	}				
}
