/*
 * Holds one page's text and what hangs off it. That text is USFM read into TextItems by
 * setContent, or HTML alone. The page also carries its label, picture, audio context and the
 * reader's annotations. Verse queries, titles and tokens all scan the item list, so they follow
 * the text only after setContent or refresh. The StyleContext is made on first use, and invalidate
 * clears its cached HTML whenever the text is dropped. Highlights taken off by removeHighlights
 * wait in a separate list until takeRemovedHighlights hands them over.
 */
package app.publication;

import app.annotation.Annotation;
import app.audio.AudioSection;
import app.annotation.AnnotationList;
import app.annotation.AnnotationType;
import app.model2.AudioFile;
import app.settings.KenBurnsSettings;
import search.SelectedElement;
import search.SelectedElementList;
import theme.ThemeTarget;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * One page of a book: a chapter of a Bible book or a song of a song book. Its text is kept as
 * the USFM of the chapter (getContent, from the "\c" line on), read into text items, one per
 * marker (getItems). A page of an HTML book holds HTML instead (getHtml, isHtmlOnly).
 */
public class Chapter {

    /**
     * Fixed at creation; number must be above 0 for the page to be valid here.
     */
    private final int index;
    private final int number;
    private String label;
    private String imageFile;
    private String caption;
    private String content;
    private String html;
    private ThemeTarget themeTarget;
    private ParseContext parseContext;
    private StyleContext styleContext;
    /**
     * Final and refilled in place, so a list obtained from getTextItems or getItems stays the same
     * object and sees later reloads.
     */
    private final TextItemList textItems = new TextItemList();
    private final List subsections = new ArrayList();

    private app.items.ReferenceRange range;

    /** The verses a chapter made of part of a book covers (e.g. "3:16-4:2"); null for a whole chapter. */
    public boolean hasRange() {
        return range != null;
    }

    public app.items.ReferenceRange getRange() {
        return range;
    }

    public Chapter(int index, int number) {
        this.index = index;
        this.number = number;
    }

    /** The position of the page in its book's page list when it was created. */
    public int getIndex() {
        return index;
    }

    public int getNumber() {
        return number;
    }

    /** The number padded with zeros, e.g. 7 with width 3 gives "007". */
    public String getPaddedNumber(int width) {
        // A number longer than the width is left as it is, e.g. 123 with width 2 stays "123".
        StringBuilder text = new StringBuilder(Integer.toString(number));
        while (text.length() < width) {
            text.insert(0, '0');
        }
        return text.toString();
    }

    public boolean isIntroduction() {
        return false;
    }

    public boolean isValid() {
        // isIntroduction is always false in this class, so here validity rests on number > 0
        // alone.
        return number > 0 || isIntroduction();
    }

    // ----- text -----

    /**
     * Sets the page's USFM and reads its items: each marker with what follows it up to the next
     * paragraph-level marker or verse, e.g. "\v 16 For God..." gives tag "v", number "16".
     */
    public void setContent(String content) {
        this.content = content;
        // Cleared first so a second call replaces the items instead of appending to them; null
        // content leaves the list empty.
        this.textItems.clear();
        if (content != null) {
            readItems(content);
        }
    }

    private void readItems(String usfm) {
        for (Iterator it = UsfmReader.tokenize(usfm).iterator(); it.hasNext(); ) {
            Token token = (Token) it.next();
            // Each "\cl" token overwrites the label, so the last one wins; a label from earlier
            // text is kept when the new text has none.
            if ("cl".equals(token.getTag())) {
                this.label = token.getText();
            }
            // Every token becomes an item, including the "\cl" one.
            textItems.add(token);
        }
    }

    public String getContent() {
        // Gives "" rather than null; use isLoaded to tell "no text" from "empty text".
        return content != null ? content : "";
    }

    public boolean hasText() {
        // An empty string counts as no text here, whereas isLoaded counts it as loaded.
        return StringUtils.isNotEmpty(content) || StringUtils.isNotEmpty(html);
    }

    /** Drops the text and what was derived from it (the rendered body kept for showing it). */
    public void clearContent() {
        this.content = null;
        this.html = null;
        this.textItems.clear();
        // Label, picture, caption and annotations are kept; only the text, its items and the
        // cached page go.
        invalidate();
    }

    public boolean isLoaded() {
        return content != null || html != null;
    }

    public boolean isAvailable() {
        return isLoaded();
    }

    public void addTextItem(TextItem item) {
        textItems.add(item);
    }

    public TextItemList getTextItems() {
        return textItems;
    }

    /** The page's text as segments, one per marker, for writing the page. */
    public ParagraphState getParagraphState() {
        // The "Chapter" marker is added after the state is built from the current items.
        ParagraphState state = ParagraphState.of(textItems);
        state.addMarker("Chapter");
        return state;
    }

    /** The prefix of the page's element ids when its whole book is written as one file. */
    public String getPrefix() {
        // e.g. page 3 gives "c3-".
        return "c" + number + "-";
    }

    /** The page's label in a timing file that covers its whole book. */
    public String getSuffix() {
        return Integer.toString(number);
    }

    /** Study-note resources (app.resources.ResourceList) shown after the verses they refer to. */
    public List getSubsections() {
        return subsections;
    }

    public boolean hasSubsections() {
        return !subsections.isEmpty();
    }

    public ArrayList getItems() {
        return textItems;
    }

    /** The items as marker tokens, in text order. */
    public ArrayList getTokens() {
        TokenList tokens = new TokenList();
        for (Iterator it = textItems.iterator(); it.hasNext(); ) {
            TextItem item = (TextItem) it.next();
            // Items that are already Tokens go in as they are; any other item is copied into a new
            // Token with the same tag, number and text.
            tokens.add(item instanceof Token ? item : new Token(item.getTag(), item.getNumber(), item.getText()));
        }
        return tokens;
    }

    public String getHtml() {
        return html != null ? html : "";
    }

    public void setHtml(String html) {
        this.html = html;
    }

    public boolean isHtmlOnly() {
        // True only with HTML and no USFM; a page with both counts as a USFM page.
        return html != null && content == null;
    }

    /** Reads the items again from the text, so they follow any change of the text. */
    public void refresh() {
        // With null content this only clears the items.
        setContent(content);
    }

    /** Drops the page's text and block before it is filled again. */
    public void reset() {
        // Dropping styleContext means the next getStyleContext builds a fresh one; the parse
        // context and annotations stay.
        clearContent();
        this.themeTarget = null;
        this.styleContext = null;
    }

    /**
     * Drops the page as written, so it is built again; the page on show keeps its links (notes,
     * bookmarks) until then.
     */
    public void invalidate() {
        // Without a StyleContext nothing has been cached, so there is nothing to clear.
        if (styleContext != null) {
            styleContext.setCachedHtml(null);
        }
    }

    public StyleContext getStyleContext() {
        if (styleContext == null) {
            styleContext = new StyleContext(this);
        }
        return styleContext;
    }

    // ----- verses -----

    /** The highest verse number on the page, e.g. 36 for John 3. */
    public int getVerseCount() {
        // This is the highest number, not a count, so a page holding verses 5 to 10 gives 10.
        return getLastVerse();
    }

    public boolean hasVerse(String verse) {
        for (Iterator it = textItems.iterator(); it.hasNext(); ) {
            TextItem item = (TextItem) it.next();
            // The number is compared as a string, so "3" does not match an item numbered "3-4".
            if ("v".equals(item.getTag()) && item.getNumber().equals(verse)) {
                return true;
            }
        }
        return false;
    }

    public int getFirstVerse() {
        for (Iterator it = textItems.iterator(); it.hasNext(); ) {
            TextItem item = (TextItem) it.next();
            if ("v".equals(item.getTag())) {
                // The first verse item in text order, read like every verse number by the end of
                // its range.
                return verseNumber(item);
            }
        }
        return 0;
    }

    public int getLastVerse() {
        int last = 0;
        for (Iterator it = textItems.iterator(); it.hasNext(); ) {
            TextItem item = (TextItem) it.next();
            if ("v".equals(item.getTag())) {
                // Takes the maximum rather than the last item, so numbers out of order still give
                // the highest.
                last = Math.max(last, verseNumber(item));
            }
        }
        return last;
    }

    /** The verse a page opens at: its first verse, 0 when it has none. */
    public int getDefaultVerse() {
        return getFirstVerse();
    }

    /** The end of a verse range counts, so "\v 3-4" gives 4. */
    private static int verseNumber(TextItem item) {
        String value = item.getNumber();
        int dash = value.indexOf('-');
        // Takes what follows the first dash, e.g. "3-4" gives "4".
        String last = dash >= 0 ? value.substring(dash + 1) : value;
        int i = 0;
        // Only the leading digits count, so "12a" gives 12 and a value with no leading digit gives
        // 0.
        while (i < last.length() && Character.isDigit(last.charAt(i))) {
            i++;
        }
        return i > 0 ? Integer.parseInt(last.substring(0, i)) : 0;
    }

    // ----- label, title, image -----

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean hasLabel() {
        return StringUtils.isNotEmpty(label);
    }

    public boolean hasCustomLabel() {
        return hasLabel();
    }

    /** The label ("\cl") if the page has one, else its number. */
    public String getNumberText() {
        // e.g. page 3 without a label gives "3".
        return hasLabel() ? label : Integer.toString(number);
    }

    public String getSlug() {
        return getNumberText();
    }

    public boolean hasDisplayName() {
        return hasLabel();
    }

    public String getDisplayName() {
        return label;
    }

    public boolean showsNumber() {
        return number > 0;
    }

    /** The first heading of the page (a song's title), else its label or number. */
    public String getTitle() {
        for (Iterator it = textItems.iterator(); it.hasNext(); ) {
            TextItem item = (TextItem) it.next();
            // Any tag starting with "s" counts, and headings with empty text are skipped.
            if (item.getTag().startsWith("s") && StringUtils.isNotEmpty(item.getText())) {
                return item.getText();
            }
        }
        return getNumberText();
    }

    public String getName() {
        return getTitle();
    }

    public String getImageFile() {
        return imageFile;
    }

    public void setImageFile(String imageFile) {
        this.imageFile = imageFile;
    }

    public boolean hasCustomImage() {
        return StringUtils.isNotEmpty(imageFile);
    }

    public boolean hasImage() {
        return hasCustomImage();
    }

    public String getImage() {
        return imageFile;
    }

    public String getCaption() {
        return caption;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public void setThemeTarget(ThemeTarget themeTarget) {
        this.themeTarget = themeTarget;
    }

    /** A page without text or audio; it is left out when empty chapters are hidden. */
    public boolean isHidden() {
        // Hidden only when the page has neither non-empty text (USFM or HTML) nor audio.
        return !hasText() && !hasAudio();
    }

    /** A page with its own picture. */
    public boolean isMarked() {
        return hasCustomImage();
    }

    /** A page whose label or picture must survive a reload of the book. */
    public boolean isSpecial() {
        // && binds before ||, so a marked page is always special. Otherwise a label counts only
        // when it differs from the plain number, so "3" on page 3 does not; hasCustomLabel ensures
        // label is not null before equals.
        return isMarked() || hasCustomLabel() && !label.equals(Integer.toString(number));
    }

    // ----- audio -----

    public ParseContext getParseContext() {
        return parseContext;
    }

    public void setParseContext(ParseContext parseContext) {
        this.parseContext = parseContext;
    }

    public ParseContext getContext() {
        return parseContext;
    }

    public ParseContext getAudio() {
        return parseContext;
    }

    public AudioFile getAudioFile() {
        // Null when no parse context has been set.
        return parseContext != null ? parseContext.getAudioFile() : null;
    }

    public boolean hasAudio() {
        return parseContext != null && parseContext.hasAudio();
    }

    /** Audio with timings, so the text can follow it. */
    public boolean hasNarration() {
        // hasAudio comes first, which also guarantees parseContext is not null before isTimed is
        // called.
        return hasAudio() && parseContext.isTimed();
    }

    /** Audio whose timings are still to be read. */
    public boolean hasAudioToPrepare() {
        // The same guard as in hasNarration, here ahead of isReady.
        return hasAudio() && !parseContext.isReady();
    }

    // ----- annotations (bookmarks, highlights, notes) and the page's picture pan -----

    private AnnotationList annotations;
    private final AnnotationList removedHighlights = new AnnotationList();
    private KenBurnsSettings kenBurnsSettings;

    /** The reader's annotations on this page; empty until they are read (see setAnnotations). */
    public AnnotationList getAnnotations() {
        // Calling this creates an empty list, after which hasAnnotationsLoaded reports true even
        // though nothing was read.
        if (annotations == null) {
            annotations = new AnnotationList();
        }
        return annotations;
    }

    public boolean hasAnnotationsLoaded() {
        return annotations != null;
    }

    public void setAnnotations(AnnotationList annotations) {
        this.annotations = annotations;
    }

    /** Adds a bookmark on the element. */
    public Annotation addBookmark(SelectedElement element, String text, Date date) {
        // The bookmark is tied to the element's id; nothing checks for an existing one, so a
        // second call adds a second bookmark.
        Annotation bookmark = new Annotation(AnnotationType.BOOKMARK, element.getId(), date);
        bookmark.setText(text);
        getAnnotations().add(bookmark);
        return bookmark;
    }

    /** Adds a highlight of that pen on each selected element and returns them; pen 0 (none) adds none. */
    public AnnotationList addHighlights(SelectedElementList elements, int color, Date date) {
        AnnotationList added = new AnnotationList();
        // Returns before touching the page's annotations, so an unloaded list is not created for a
        // no-op.
        if (color == 0) {
            return added;
        }
        for (SelectedElement element : elements) {
            Annotation highlight = new Annotation(AnnotationType.HIGHLIGHT, element.getId(), date);
            highlight.setColor(color);
            added.add(highlight);
        }
        // All highlights are built first and then added in one step.
        getAnnotations().addAll(added);
        return added;
    }

    /**
     * Removes the highlights of the selected elements and returns them; they stay among the removed
     * highlights until the page's annotations are next stored.
     */
    public AnnotationList removeHighlights(SelectedElementList elements) {
        AnnotationList removed = new AnnotationList();
        for (SelectedElement element : elements) {
            // Every matching highlight for every element is gathered before any is removed.
            removed.addAll(getAnnotations().filter(AnnotationType.HIGHLIGHT, element.getId()));
        }
        getAnnotations().removeAll(removed);
        // Kept here until takeRemovedHighlights hands them over.
        removedHighlights.addAll(removed);
        return removed;
    }

    /** The highlights removed since the page's annotations were last stored; the list is emptied. */
    public AnnotationList takeRemovedHighlights() {
        AnnotationList removed = new AnnotationList();
        // Copied before clearing, so the returned list is unaffected by later removals.
        removed.addAll(removedHighlights);
        removedHighlights.clear();
        return removed;
    }

    /** The page element of a verse: a chapter page's verse element has the verse as its id ("16"). */
    public String getVerseElementId(String verse) {
        // Returned unchanged: the verse string is itself the id.
        return verse;
    }

    /** An HTML page brings its own styles, so colours cannot be changed on it by added rules. */
    public boolean hasInlineStyles() {
        return isHtmlOnly();
    }

    private AudioSection audioSection;

    /** The audio section of the book the page plays (a page of an audio book), if any. */
    public boolean hasAudioSection() {
        return audioSection != null;
    }

    public AudioSection getAudioSection() {
        return audioSection;
    }

    public boolean hasKenBurns() {
        return kenBurnsSettings != null;
    }

    /** The pan and zoom of the page's picture while its audio plays; null for a still picture. */
    public KenBurnsSettings getKenBurnsSettings() {
        return kenBurnsSettings;
    }
}
