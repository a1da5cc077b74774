/*
 * Builds the HTML for a chapter view as a subclass of MarkupProcessor: numbered block divs, word
 * offset ranges, quote balancing, lyric lines split into one div per level, inlined scripts, a
 * body wrapper with top and bottom toolbars, an audio player, background artwork and a
 * reading-plan progress card. Most methods share the VerseRequest passed in. It holds the
 * partial-block flag, layout, wrap flag, level limit, labels and strict-match flag, and one
 * method's writes change how later calls behave. The ScriptureReader field supplies the
 * reading-plan schedule and reference formatting. Blocks must be closed before new ones open,
 * which closeBlock and the image and plan methods do through endOpenBlock.
 */
package app.booklist;

import app.cleaner.TextCleaner;
import app.html.HtmlRenderer;
import app.model2.Artwork;
import app.model2.BookFile;
import app.plan.PlanSchedule;
import app.plan.PlaybackQueue;
import app.publication.Bible;
import app.publication.Chapter;
import app.publication.LevelMap;
import app.publication.ParagraphState;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureFilter;
import app.publication.ScriptureReader;
import app.publication.Segment;
import app.publication.StyleContext;
import app.publication.VerseWriter;
import app.render.RenderHint;
import app.rules.Placement;
import app.rules.RuleItem;
import app.style.StyleKind;
import app.style.StyleMap;
import app.text.TagReader;
import app.theme.Layout;
import app.util.StringUtils;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;

public class ChapterHtmlRenderer extends MarkupProcessor {
	/**
	 * Passed with punctuation to TextCleaner.isQuoteAt in formatLyricLine, which decides where
	 * words start and end when counting words for a split.
	 */
	private final String apostrophes = ".-'\u2019";
	/**
	 * Also used in formatLyricLine to spot numeric separators such as the colon in "3:16", which
	 * must not become split points.
	 */
	private final String punctuation = ".,:-;";

	private boolean annotated;
	private String sectionTitle;
	private String chapterTitle;

	/**
	 * Read only by appendPlanProgress, which gets the plan notes, the selected book for formatting
	 * references, and the plan settings from it without a null check.
	 */
	private ScriptureReader book;

	private List crossRefMarkers;

	private boolean showChapterNumbers = true;

	private String breakingChars;

	/**
	 * Inclusive start and end character offsets of one word, as found by findWordRanges; end is
	 * the index of the word's last character, not one past it.
	 */
	private static class IndexPair {
		private final int start;
		private final int end;

		IndexPair(int start, int end) {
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

	/**
	 * Ends any pending paragraph and open block, then closes the partial div if the request has
	 * one, so block divs never nest. Any style other than "zblocke" opens a new "blockN" div and
	 * marks the request partial, so the next call closes it. For example, style "3" opens class
	 * "block3".
	 */
	private void closeBlock(StringBuilder buffer, VerseRequest request, String style) {
		this.endPendingParagraph(buffer, request);
		this.endOpenBlock(buffer, request);
		if (request.isPartial()) {
			request.setPartial(false);
			this.appendCloseDiv(buffer);
		}
		// "zblocke" only closes the current block and leaves none open.
		if (!style.equals("zblocke")) {
			int index = StringUtils.toInt(style);
			if (index == 0) {
				// Block 0 is written as block 1
				index = 1;
			}
			this.openClassDiv(buffer, "block" + index);
			request.setPartial(true);
		}
	}

	/**
	 * Returns true when nextKey has text. Otherwise it scans the segments after index, because the
	 * pre-increment in the loop starts at index + 1. It stops at the first verse segment or at the
	 * end, skips section headings, and returns true on the first segment with text. Example: index
	 * 4, segment 5 a heading, segment 6 a paragraph with text gives true.
	 */
	private boolean hasTextAhead(ParagraphState state, String nextKey, int index) {
		boolean hasText = StringUtils.hasText(nextKey);
		if (!hasText) {
			while (!hasText && (++index < state.size())) {
				Segment segment = (Segment) state.get(index);
				// A verse marker starts the next verse, so text beyond it does not count for the
				// current one.
				if (segment.getTag().equals("v")) {
					break;
				}
				StyleMap styles = this.getStyleMap();
				if (!styles.stylesFor(segment.getTag()).contains(StyleKind.SECTION_HEADING)) {
					hasText = StringUtils.hasText(segment.getText());
				}
			}
		}
		return hasText;
	}

	/**
	 * With height 0, padding-bottom 56.25% (9 / 16) gives a 16:9 box, because percentage padding
	 * is taken from the width. The absolutely positioned players fill that box. The "jesus"
	 * variant adds 16px and insets the background by 8px on each side. On viewports of 500px or
	 * wider, video blocks are capped at 480px and centred.
	 */
	private void appendVideoStyles(StringBuilder buffer) {
		appendLine(buffer, "");
		appendLine(buffer, ".video-container { position:relative; height:0; overflow:hidden; background-size:contain; background-repeat:no-repeat; background-position:center; }");
		appendLine(buffer, ".video-16-9 { padding-bottom:56.25%; }");
		appendLine(buffer, ".video-youtube { padding-top:0px; }");
		appendLine(buffer, ".video-vimeo { padding-top:0px; }");
		appendLine(buffer, ".video-jesus { padding-top:0px; padding-bottom: calc(56.25% + 16px); background-position: 8px 8px; background-size: calc(100% - 16px);}");
		appendLine(buffer, ".video-container iframe, .video-container object, .video-container embed { position:absolute; top:0; left:0; width:100%; height:100%; }");
		appendLine(buffer, ".video-container video { position:absolute; top:0; left:0; width:100%; height:100%; }");
		appendLine(buffer, ".video-container img { max-height:100%; max-width:100%; width:18%; height:auto; position:absolute; top:0; bottom:0; left:0; right:0; margin:auto; opacity:0.8; }");
		appendLine(buffer, "");
		appendLine(buffer, "@media (min-width: 500px) {");
		appendLine(buffer, "    div.video-block {");
		appendLine(buffer, "        max-width: 480px;");
		appendLine(buffer, "        margin-left: auto;");
		appendLine(buffer, "        margin-right: auto;");
		appendLine(buffer, "    }");
		appendLine(buffer, "}");
	}

	/**
	 * Puts chord in the ruby base and ruby in the rt annotation, e.g. ("C", "G") gives <ruby
	 * class="chord">C<rt>G</rt></ruby>.
	 */
	private String rubyChord(String chord, String ruby) {
		StringBuilder buffer = new StringBuilder();
		buffer.append("<ruby class=\"chord\">");
		buffer.append(chord);
		buffer.append("<rt>");
		buffer.append(ruby);
		buffer.append("</rt></ruby>");
		return buffer.toString();
	}

	/**
	 * Walks every placement of every background artwork in the request. For each one whose rule is
	 * this exact RuleItem, that matches the current book, chapter and verse, and that passes the
	 * filter built from the request title, it closes the open block and renders the image. Several
	 * images can be appended in one call. Returns true if at least one was.
	 */
	private boolean appendMatchingItems(RuleItem item, StringBuilder buffer, StyleContext context, VerseRequest request) {
		boolean appended = false; // by default
		if (request.hasBackgrounds()) {
			Publication publication = request.getChapter();
			if (this.shouldShowImages(publication)) {
				ScriptureFilter filter = new ScriptureFilter(request.getTitle());
				List items = request.getBackgrounds();
				Iterator itemIt = items.iterator();
				while (itemIt.hasNext()) {
					Artwork artwork = (Artwork) itemIt.next();
					List placements = artwork.getPlacements();
					Iterator placementIt = placements.iterator();
					while (placementIt.hasNext()) {
						Placement placement = (Placement) placementIt.next();
						// Reference equality: the rule object itself must be the same, not an
						// equal one.
						if (placement.getRule() == item) {
							Reference reference = (Reference) placement.getItem();
							if (this.isSameReference(request.getBook(), request.getChapter(), request.getVerse(), placement)) {
								if (this.isInsertionAllowed(item, filter, reference)) {
									this.endOpenBlock(buffer, request);
									String value;
									// A disabled placement still renders its artwork, but with an
									// empty value.
									if (placement.isEnabled()) {
										value = placement.getValue();
									} else {
										value = "";
									}
									buffer.append(this.renderImage(context, "", artwork.getName(), value, "", request));
									appended = true;
								}
							}
						}
					}
				}
			}
		}
		return appended;
	}

	/**
	 * Expands macros in the request's book name and emits it as a "cl" caller. It then resets the
	 * layout to top of page, turns wrapping off and clears the name, so the closing section is
	 * written once per name.
	 */
	private void appendClosingSection(StringBuilder buffer, StyleContext context, VerseRequest request) {
		Bible book = request.getBook();
		Publication publication = request.getChapter();
		String caption = this.expandInlineMacros(book, publication, request.getBookName(), context, request);
		this.appendCaller(buffer, publication, caption, "cl", request);
		request.setLayout(Layout.TOP_OF_PAGE);
		request.setWrap(false);
		request.clearBookName();
	}

	/**
	 * Example: ("vn", "3") gives <span class="vn" aria-hidden="true">3</span> when aria hiding is
	 * on, and the same span without that attribute otherwise.
	 */
	private String wrapInSpan(String className, String text) {
		final String MARKER2 = "aria-hidden=\"true\"";
		StringBuilder buffer = this.scratchBuilder();
		buffer.append("<span class=\"");
		buffer.append(className);
		buffer.append("\"");
		if (this.isAriaHidden()) {
			buffer.append(" ");
			buffer.append(MARKER2);
		}
		buffer.append(">");
		buffer.append(text);
		buffer.append("</span>");
		return buffer.toString();
	}

	/**
	 * Appends one object literal, with a comma first unless the buffer is empty. Two calls give "
	 * { start: 0, end: 4 }, { start: 6, end: 9 }".
	 */
	private void appendRange(StringBuilder buffer, int start, int end) {
		if (buffer.length() > 0) {
			buffer.append(",");
		}
		buffer.append(" { start: ");
		buffer.append(start);
		buffer.append(", end: ");
		buffer.append(end);
		buffer.append(" }");
	}

	/**
	 * Scans once, skipping everything from '<' to '>', and records each run of isWordChar
	 * characters as an inclusive IndexPair. Example: "<b>Go</b> now" gives (3, 4) and (10, 12).
	 * Offsets refer to the raw text, tags included.
	 */
	private List findWordRanges(String text) {
		List list = new ArrayList();
		StringBuilder word = new StringBuilder();
		int start = -1; // not set
		boolean inTag = false;
		int chIx, count = text.length();
		for (chIx = 0; chIx < count; ++chIx) {
			char ch = text.charAt(chIx);
			if (inTag) {
				if (ch == '>') {
					inTag = false;
				}
			} else if (ch == '<') {
				if (start >= 0) {
					IndexPair pair = new IndexPair(start, (chIx - 1));
					list.add(pair);
					word.setLength(0);
					start = -1; // reset
				}
				inTag = true;
			} else if (this.isWordChar(ch)) {
				if (start < 0) {
					word.setLength(0);
					start = chIx;
				} 
				word.append(ch);
			} else if (start >= 0) {
				IndexPair pair = new IndexPair(start, (chIx - 1));
				list.add(pair);
				word.setLength(0);
				start = -1; // reset
			}
		}
		// A word that runs to the end of the text has no terminator, so it is closed here at the
		// last index.
		if (start >= 0) {
			IndexPair pair = new IndexPair(start, (text.length() - 1));
			list.add(pair);
		}
		return list;
	}

	/**
	 * Each <script ... src="x.js"></script> whose file name is found among the publication's
	 * markers becomes an inline <script> block holding that file's body, or an empty block if the
	 * file has none. Other extensions and unknown files keep the original tag. The match is lazy,
	 * accepts single or double quotes, and accepts src or SRC.
	 */
	private String inlineScripts(String text, Publication publication) {
		String pattern = "<script.*?(?:src|SRC)=[\"'](.*?)[\"'].*?></script>";
		Matcher matcher = this.compile(pattern).matcher(text);
		StringBuffer buffer = new StringBuffer(text.length());
		while (matcher.find()) {
			String filePath = matcher.group(1);
			String extension = StringUtils.getExtension(filePath);
			StringBuilder tag = new StringBuilder();
			String content;
			if (extension.equalsIgnoreCase("js")) {
				String fileName = StringUtils.getFileName(filePath);
				BookFile file = publication.getMarkers().find(fileName);
				if (file != null) {
					tag.append("<script>");
					tag.append(HtmlRenderer.NEWLINE);
					if (file.hasBody()) {
						tag.append(file.getBody());
					}
					tag.append("</script>");
					tag.append(HtmlRenderer.NEWLINE);
					content = tag.toString();
				} else {
					content = matcher.group(0);
				}
			} else {
				content = matcher.group(0);
			}
			// quoteReplacement stops '$' and '\' in a script body from being read as group
			// references by appendReplacement.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(content));
		}
		matcher.appendTail(buffer);
		return buffer.toString();
	}

	/**
	 * A purely numeric chapter heading is replaced by the book's formatted label for the segment
	 * number. With a cover title, the prefixed caption is emitted as a "cl" caller. At top of page
	 * it is emitted as a "c" caller. In other layouts it is kept only when chapter numbers are
	 * shown. Whatever caption is left, empty once emitted, becomes the request query, and wrapping
	 * is turned off.
	 */
	private void appendLyricLine(Bible book, Publication publication, Chapter chapter, StringBuilder buffer, VerseRequest request, Segment segment) {
		String caption = chapter.getHeading();
		if (StringUtils.isNumber(caption)) {
			caption = book.formatLabel(publication, segment.getNumber());
		}
		if (publication.hasCoverTitle()) {
			caption = publication.getCoverTitle() + " " + caption;
			this.appendCaller(buffer, publication, caption, "cl", request);
			caption = "";
		} else {
			switch (request.getLayout()) {
				case TOP_OF_PAGE: {
					this.appendCaller(buffer, publication, caption, "c", request);
					caption = "";
					break;
				}
				default: {
					if (!this.shouldShowChapterNumber(publication)) {
						caption = "";
					}
					break;
				}
			}
		}
		request.setQuery(caption);
		request.setWrap(false);
	}

	/**
	 * For webm and 3gp it offers three sources with the same base name: the original, .caf and
	 * .mp3. The browser can then fall back to a format it supports. Other files get one untyped
	 * source. Only spaces are encoded, e.g. "Ch 1.webm" gives "Ch%201.webm", "Ch%201.caf" and
	 * "Ch%201.mp3".
	 */
	private void appendAudioPlayer(StringBuilder buffer, String filePath) {
		String NL = HtmlRenderer.NEWLINE;
		buffer.append("<div class=\"audio-player\">");
		buffer.append(NL);
		buffer.append("  <audio id=\"audio\" controls>");
		buffer.append(NL);
		String extension = StringUtils.getExtension(filePath);
		if (extension.equalsIgnoreCase("webm") || extension.equalsIgnoreCase("3gp")) {
			String fileName = StringUtils.stripExtension(filePath);
			fileName = fileName.replace(" ", "%20");
			buffer.append("    <source id=\"audio1\" src=\"");
			buffer.append(fileName);
			buffer.append(".");
			buffer.append(extension);
			buffer.append("\" type=\"audio/");
			buffer.append(extension);
			buffer.append("\" />");
			buffer.append(NL);
			buffer.append("    <source id=\"audio2\" src=\"");
			buffer.append(fileName);
			buffer.append(".caf");
			buffer.append("\" type=\"audio/x-caf\" />");
			buffer.append(NL);
			buffer.append("    <source id=\"audio3\" src=\"");
			buffer.append(fileName);
			buffer.append(".mp3");
			buffer.append("\" type=\"audio/mp3\" />");
			buffer.append(NL);
		} else {
			filePath = filePath.replace(" ", "%20");
			buffer.append("    <source id=\"audio1\" src=\"");
			buffer.append(filePath);
			buffer.append("\" />");
			buffer.append(NL);
		}
		buffer.append("  </audio>");
		buffer.append(NL);
		buffer.append("</div>");
		buffer.append(NL);
	}

	/**
	 * Adjusts at most one character per call. With an extra open mark it drops a leading open when
	 * the text does not end with a close, or else appends a close. With an extra close mark it
	 * does the mirror image. Examples: "“Hello" becomes "Hello"; "He said “hi" becomes "He said
	 * “hi”". Equal counts leave the text unchanged.
	 */
	private String balanceQuotes(String text, char openQuote, char closeQuote) {
		int opens = StringUtils.countChar(text, openQuote);
		int closes = StringUtils.countChar(text, closeQuote);
		boolean starts = text.startsWith(String.valueOf(openQuote));
		boolean ends = text.endsWith(String.valueOf(closeQuote));
		if (opens > closes) {
			if (starts && !ends) {
				text = text.substring(1);
			} else {
				text = text + closeQuote;
			}
		} else if (opens < closes) {
			if (!starts && ends) {
				text = text.substring(0, text.length() - 1);
			} else {
				text = openQuote + text;
			}
		}
		return text;
	}

	/**
	 * After each <body...> tag it inserts the top toolbar and opens div#content. Each literal
	 * "</body>" then gets a closing div before it, so the page content sits inside that div.
	 */
	private String wrapBodyContent(String html, Publication publication, Chapter chapter) {
		Matcher matcher = this.compile("<body.*?>").matcher(html);
		StringBuffer buffer = new StringBuffer(html.length());
		while (matcher.find()) {
			StringBuilder tag = new StringBuilder();
			tag.append(matcher.group(0));
			tag.append(HtmlRenderer.NEWLINE);

			this.appendTopToolbar(tag, publication, chapter);
			tag.append("<div id=\"content\">");
			tag.append(HtmlRenderer.NEWLINE);

			// The toolbar HTML is quoted so that '$' or '\' in it is copied literally.
			matcher.appendReplacement(buffer, Matcher.quoteReplacement(tag.toString()));
		}
		matcher.appendTail(buffer);

		html = buffer.toString();
		html = html.replace("</body>", "</div>\n</body>"); // close the content div
		return html;
	}

	/**
	 * Each major title's tag is mapped through getBookDisplayName, its text has macros expanded
	 * and is wrapped twice with that tag. The two empty "b" elements are appended after the titles
	 * even when there are none.
	 */
	private void appendSectionLines(Bible book, Publication publication, StringBuilder buffer, StyleContext context, VerseRequest request) {
		List titles = publication.getMajorTitles();
		int titIx, titCount = titles.size();
		for (titIx = 0; titIx < titCount; ++titIx) {
			Segment segment = (Segment) titles.get(titIx);
			String tag = this.getBookDisplayName(segment.getTag());
			String text = segment.getText();
			text = this.expandInlineMacros(book, publication, text, context, request);
			text = this.wrapElement(tag, text);
			text = this.wrapTag(tag, text);
			buffer.append(text);
		}
		buffer.append(this.wrapTag("b", ""));
		buffer.append(this.wrapTag("b", ""));
	}

	/**
	 * Balances three pairs of quote marks in turn. When the book prefers guillemets for this
	 * publication, each pair is passed reversed, so » counts as the opening mark. Text without
	 * content is returned unchanged.
	 */
	private String applySmartQuotes(String text, Bible book, Publication publication) {
		if (StringUtils.hasText(text)) {
			if (book.prefersGuillemets(publication)) {
				text = this.balanceQuotes(text, '”', '“');
				text = this.balanceQuotes(text, '›', '‹');
				text = this.balanceQuotes(text, '»', '«');
			} else {
				text = this.balanceQuotes(text, '“', '”');
				text = this.balanceQuotes(text, '‹', '›');
				text = this.balanceQuotes(text, '«', '»');
			}
		}
		return text;
	}

	/**
	 * Runs only for AFTER or BOTTOM rules, when plan notes exist and the request is not yet
	 * strict-matched. The active, non-empty queue's reference must name this chapter's book
	 * (case-insensitive) and cover the current verse. Returns true when the progress card was
	 * written.
	 */
	private boolean appendPlanProgress(RuleItem rule, StringBuilder buffer, StyleContext context, VerseRequest request) {
		boolean inserted = false;
		if ((rule == RuleItem.AFTER) || (rule == RuleItem.BOTTOM)) {
			if (this.book.hasNotes() && !request.isStrictMatch()) {
				PlanSchedule schedule = this.book.getNotes();
				PlaybackQueue queue = schedule.getProgress();
				if (!queue.isEmpty() && queue.isActive()) {
					Reference reference = queue.getReference();
					int verse = request.getVerse().getVerseNumber();
					if (reference.isBookSpecific() && reference.getBookName().equalsIgnoreCase(request.getChapter().getBookId())) {
						if (reference.covers(verse)) {
							boolean render = false; // by default
							boolean starting = false; // by default
							// Before the plan start, only the BOTTOM rule renders, and it shows
							// the "continue reading" card.
							if (reference.isBeforeStart() && (verse < reference.getStartVerse())) {
								if (rule == RuleItem.BOTTOM) {
									render = true;
									starting = true;
								}
							} else {
								// Example: rule BOTTOM with a non-optional reference renders
								// directly. AFTER, or an optional reference, renders only when the
								// weekday taken from the request title equals the reference's
								// weekday.
								if ((rule == RuleItem.BOTTOM) && !reference.isOptional()) {
									render = true;
								} else {
									String title = request.getTitle();
									int weekday = StringUtils.weekdayOf(title);
									if (weekday == reference.getWeekday()) {
										render = true;
									}
								}
							}
							if (render) { // render progress
								this.endOpenBlock(buffer, request);

								// Start the block
								String className = "plan-progress-block";
								String style = "plan-progress";
								buffer.append(this.openBlock(className, style));

								// Render the close button
								className = "plan-close-icon " + this.getIconClass();
								buffer.append(this.openDiv(className));
								String src = this.getCloseIconSource();
								StringBuilder tag = new StringBuilder();
								tag.append("<img src=\"");
								tag.append(src);
								tag.append("\" />");
								buffer.append("<a href=\"PLAN-close\">");
								buffer.append(tag.toString());
								buffer.append("</a>");
								buffer.append(this.closeDivTag());

								// Rendering the progress details
								ScriptureReader mgr = this.book;
								src = mgr.formatReference(mgr.getSelectedBook(), queue.getReference());
								String ID;
								String text;
								// A complete plan shows congratulations, the plan name and a
								// view-plans button. Otherwise the card shows the finished
								// reading, then either the next scheduled reading with a next
								// button, or a view-plan button when there is no next reading.
								boolean complete = schedule.getPlan().isComplete(queue);
								if (starting) {
									ID = "Plans_Progress_Item_Reading";
									text = HtmlRenderer.translate(ID);
									className = "plan-progress-info";
									buffer.append(this.wrapTag(className, text));
									className = "plan-progress-reference";
									buffer.append(this.wrapTag(className, src));
									ID = "Plans_Button_Continue_Reading";
									text = HtmlRenderer.translate(ID);
									className = this.getProgressButtonClass();
									String href = "PLAN-continue";
									buffer.append(this.buttonHtml(className, href, text));
								} else {
									if (complete) {
										ID = "Plans_Progress_Congratulations";
										text = HtmlRenderer.translate(ID);
										className = "plan-progress-title";
										buffer.append(this.wrapTag(className, text));
										ID = "Plans_Progress_Plan_Completed";
										text = HtmlRenderer.translate(ID);
										className = "plan-progress-info";
										buffer.append(this.wrapTag(className, text));
										String ident = this.book.getSettings().getPlanSettings().getPlanId();
										text = schedule.getPlan().getInfo().getPlanName(ident);
										className = "plan-progress-info";
										buffer.append(this.wrapTag(className, text));
										ID = "Plans_Button_View_Plans";
										text = HtmlRenderer.translate(ID);
										className = this.getProgressButtonClass();
										String href = "PLAN-view";
										buffer.append(this.buttonHtml(className, href, text));
									} else {
										ID = "Plans_Progress_Item_Completed";
										text = HtmlRenderer.translate(ID);
										className = "plan-progress-info";
										buffer.append(this.wrapTag(className, text));
										className = "plan-progress-reference";
										buffer.append(this.wrapTag(className, src));
										PlaybackQueue next = schedule.getNextSchedule().findNext(queue);
										if (next != null) {
											mgr = this.book;
											src = mgr.formatReference(mgr.getSelectedBook(), next.getReference());
											buffer.append("<hr/>");
											ID = "Plans_Progress_Next_Reading";
											text = HtmlRenderer.translate(ID);
											className = "plan-progress-info";
											buffer.append(this.wrapTag(className, text));
											className = "plan-progress-reference";
											buffer.append(this.wrapTag(className, src));
											ID = "Plans_Button_Next_Reading";
											text = HtmlRenderer.translate(ID);
											className = this.getProgressButtonClass();
											String href = "PLAN-next";
											buffer.append(this.buttonHtml(className, href, text));
										} else {
											ID = "Plans_Button_View_Plan";
											text = HtmlRenderer.translate(ID);
											className = this.getProgressButtonClass();
											String href = "PLAN-view";
											buffer.append(this.buttonHtml(className, href, text));
										}
									}
								}
								buffer.append(this.closeDivTag());
								// Marking the request strict stops a second card, because the
								// entry check requires it not to be strict-matched.
								request.setStrictMatch(true);
								inserted = true;
							}
						}
					}
				}
			}
		}
		return inserted;
	}

	/**
	 * Copies text one character at a time and splits it into one div per level. While the writer
	 * for the current level has baseKey as its key, it splits at separator characters when the
	 * writer wraps, or after a word count. Each split closes any open span and the div, opens the
	 * next text div and reopens the span. Tags are tracked so that markup is never split.
	 */
	private String formatLyricLine(String text, String baseKey, RenderHint hint, VerseRequest request) {
		int count = text.length();
		StringBuilder buffer = new StringBuilder(count);
		LevelMap levels = request.getLevels();
		String suffix = request.getSuffix();
		// The level comes from the base key, the previous label and the request's limit, and is
		// stored back as the limit for the next line.
		int level = levels.resolveIndex(baseKey, request.getPreviousLabel(), request.getLimit());
		request.setLimit(level);
		VerseWriter writer = levels.getWriter(level);
		String openSpan = ""; // span tag currently open
		boolean inTag = false;
		int splitWords = 0;
		boolean inWord = false;
		for (int offset = 0; offset < count; ++offset) {
			char ch = text.charAt(offset);
			buffer.append(ch);

			// Is this the segment we're looking for?
			boolean segment = (writer != null) && writer.getKey().equals(baseKey);

			// A '<' followed by a letter or '/' counts as a tag only if matchesPattern accepts the
			// tag text. Any other '<' is treated as text.
			if ((ch == '<') && !inTag) {
				// Skip past any HTML content
				if (offset < (count - 1)) {
					char next = text.charAt((offset + 1));
					if (Character.isLetter(next) || (next == '/')) {
						String tag = TagReader.tagAt(text, offset);
						inTag = this.matchesPattern(tag);
						if (inTag) {
							if (tag.startsWith("<span")) {
								openSpan = tag;
							} else if (tag.startsWith("</span>")) {
								openSpan = "";
							}
						}
					}
				}
			} else if ((ch == '>') && inTag) {
				inTag = false;
			} else if (!inTag && (offset == 0)) {
				if (TextCleaner.isQuoteAt(text, 0, this.apostrophes, this.punctuation)) {
					++splitWords;
					inWord = true;
				}
			} else if (!inTag && (offset > 0) && (offset < (count - 4)) && segment) {
				// Split the line at this spot?
				boolean splitAtGap = writer.isWrapping() && this.isSeparatorChar(ch, suffix);
				if (splitAtGap) {
					// Verify the surrounding characters
					if ((this.punctuation.indexOf(ch) >= 0) && Character.isDigit(text.charAt((offset - 1)))) {
						char next = text.charAt((offset + 1));
						char next2 = text.charAt((offset + 2));
						if (Character.isDigit(next) || ((next == ' ') && Character.isDigit(next2))) {
							splitAtGap = false;
						}
					}
					// A '!' or '?' followed directly by a letter is treated as part of a word.
					if (((ch == '!') || (ch == '?')) && Character.isLetter(text.charAt((offset + 1)))) {
						splitAtGap = false;
					}
					if (ch == ';') {
						int ampOffset = buffer.lastIndexOf("&");
						if (ampOffset >= 0) {
							int length = buffer.length();
							// The buffer already holds the ';', so "&nbsp;" (6 characters) passes
							// the length check. A ';' that ends one of these entities is not a
							// split point.
							if ((length - ampOffset) < 8) {
								String tail = buffer.subSequence(ampOffset, length).toString();
								if (tail.equals("&nbsp;") || tail.equals("&lt;") || tail.equals("&gt;")) {
									splitAtGap = false;
								}
							}
						}
					}
				}
				// A gap split starts the word count for the new part from zero.
				if (splitAtGap) {
					splitWords = 0;
				}

				// Split at the next spot after so many words
				boolean splitAtWords = false; // by default
				// A word is counted when the next character starts one. A word ends when the next
				// character no longer belongs to it. The split comes at the end of word getCount()
				// - 1: with a count of 4, it falls after the third word's last character.
				if (!splitAtGap && writer.isSplitAllowed()) {
					boolean wordEnded = false;
					if (TextCleaner.isQuoteAt(text, (offset + 1), this.apostrophes, this.punctuation)) {
						if (!inWord) {
							++splitWords;
							inWord = true;
						}
					} else if (inWord) {
						wordEnded = true;
						inWord = false;
					}
					splitAtWords = wordEnded && (splitWords == (writer.getCount() - 1));
				}

				if (splitAtGap || splitAtWords) {
					// The space is removed from this part and offset is stepped back, so the
					// look-ahead below reads it again.
					if ((ch == ' ') && splitAtGap) {
						// Strip the trailing space of this part
						buffer.setLength(buffer.length() - 1);
						--offset;
					} else if (ch == '\u0591') {
						// Copy the letters that follow
						while (offset < (count - 1)) {
							if (!Character.isAlphabetic(text.charAt((offset + 1)))) {
								break;
							}
							buffer.append(text.charAt((offset + 1)));
							++offset;
						}
					}

					int last = count - 1;
					if (offset < last) {
						// Two-character look-ahead
						char next = (offset < last) ? text.charAt((offset + 1)) : '\0';
						int beforeLast = count - 2;
						char next2 = (offset < beforeLast) ? text.charAt((offset + 2)) : '\0';

						// Keep punctuation and closing span tags with this part
						while (this.isLeadingPunctuation(next) ||
								this.isTrailingPunctuation(next) ||
								((next != ' ') && this.isSeparatorChar(next, suffix)) ||
								(next == '>') ||
								((next == ' ') && (this.isBreakingChar(next2) || this.isTrailingPunctuation(next2) || (next2 == '>'))) ||
								((next == '<') && (next2 == '/') && TagReader.tagAt(text, (offset + 1)).equals("</span>")) ||
								((next == ' ') && (next2 == '<') && TagReader.tagAt(text, (offset + 2)).equals("</span>"))) {
							// The tag starts at offset + 1, so adding 7 leaves offset on its '>'.
							// In the space-then-tag case below, adding 8 does the same.
							if (next == '<') {
								buffer.append("</span>");
								offset += 7;
								openSpan = "";
							} else if ((next != ' ') || (next2 != '<')) {
								if (next == ' ') {
									buffer.append(next);
									buffer.append(next2);
									offset += 2;
								} else {
									buffer.append(next);
									++offset;
								}
							} else {
								buffer.append("</span>");
								offset += 8;
								openSpan = "";
							}

							// Are we out of data?
							if (offset >= last) {
								break;
							}

							next = (offset < last) ? text.charAt((offset + 1)) : '\0';
							next2 = (offset < beforeLast) ? text.charAt((offset + 2)) : '\0';
						}
					}

					// Copy any trailing footnote or punctuation span tags
					for (String tail = text.substring(offset + 1); tail.startsWith("<span class=\"footnote") || tail.startsWith("<span class=\"punct"); tail = text.substring(offset + 1)) {
						int tailEnd = tail.indexOf("</span>");
						if (tailEnd <= 0) {
							break;
						}
						tailEnd += 7; // include the closing tag
						String str = tail.substring(0, tailEnd);
						buffer.append(str);
						offset += str.length();
					}

					// Keep a short remainder on this line
					if ((count - offset) < 4) {
						++offset;
						buffer.append(text.substring(offset));
						offset = last;
					}

					// Collect any trailing spaces before moving on
					StringBuilder spaces = new StringBuilder();
					while (offset < last) {
						if (text.charAt((offset + 1)) != ' ') {
							break;
						}
						spaces.append(' ');
						++offset;
					}

					// A new div opens only when text remains. Otherwise the collected spaces are
					// simply appended.
					if (offset < last) {
						// Start a new segment
						if (StringUtils.hasText(openSpan)) {
							buffer.append("</span>");
						}
						buffer.append("</div>");
						buffer.append(spaces);
						String key;
						// A gap split takes the request's next label to build the key and resolve
						// the level. A word split uses the writer's next key and the next level
						// number.
						if (splitAtGap) {
							String nextLabel = request.takeNextLabel();
							key = VerseWriter.keyFor(baseKey, nextLabel);
							level = levels.resolveIndex(baseKey, nextLabel, level);
						} else {
							key = writer.getNextKey();
							++level;
						}
						this.appendTextDiv(buffer, key, hint, request);
						if (StringUtils.hasText(openSpan)) {
							buffer.append(openSpan);
						}
						// The writer is refreshed for the new level. A null writer ends splitting
						// for the rest of the line.
						writer = levels.getWriter(level);
						inWord = false;
					} else {
						buffer.append(spaces);
					}
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Writes the bottom toolbar only when audio is enabled and this chapter has an audio file
	 * path, and puts the audio player inside it.
	 */
	private void appendBottomToolbar(StringBuilder buffer, Publication publication, Chapter chapter) {
		if (this.isAudioEnabled()) {
			String filePath = this.getAudioFile(publication, chapter);
			if (StringUtils.hasText(filePath)) {
				buffer.append(HtmlRenderer.NEWLINE);
				buffer.append("<div id=\"toolbar-bottom\">");
				buffer.append(HtmlRenderer.NEWLINE);
				this.appendAudioPlayer(buffer, filePath);
				buffer.append("</div>");
				buffer.append(HtmlRenderer.NEWLINE);
				buffer.append(HtmlRenderer.NEWLINE);
			}
		}
	}

	/**
	 * Clears the processor's own state, and also the style context when one is given.
	 */
	private void reset(StyleContext context) {
		this.resetState();
		if (context != null) {
			context.reset();
		}
	}
}
