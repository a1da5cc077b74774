/*
 * Builds a complete HTML contents page from a VerseList and returns it as one string. renderPage
 * writes the head with all CSS, then walks the visible top-level ContentLink items and dispatches
 * each through renderItemByType to the plain-item, carousel, grid, feed, video or verse-of-the-day
 * renderer, then appends a script that wires click and hover handlers. The block renderers share
 * itemCounter, which numbers clickable blocks as "I-n", and the script navigates to a tapped
 * block's id. Image URLs go through an optional ResourceChecker and a per-key cache, and the
 * title/subtitle switches are reloaded from the content cache on every page.
 */
package app.verse;

import app.css.CssFormat;
import app.css.CssStyle;
import app.css.StyleList;
import app.colors.ColorScheme;
import app.colors.ColorSetting;
import app.feed.Feed;
import app.feed.FeedItem;
import app.feed.FeedRenderer;
import app.html.HtmlRenderer;
import app.html.OutputFormat;
import app.publication.Bible;
import app.publication.BibleAndPublication;
import app.publication.Publication;
import app.publication.Reference;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;
import app.util.StringUtils;
import app.theme.AppSettings;
import app.cache.ContentCache;
import app.model2.Catalog;
import app.model2.LocaleEntry;
import app.model2.TextUtils2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Accumulates markup through the superclass's writeLine and output buffer, so one instance builds
 * one page per renderPage call; items, verse of the day and resource checker are supplied through
 * setters before rendering.
 */
public class ContentsPageRenderer extends HtmlRenderer {
    /**
     * Source of books, publications, theme, feeds and settings; every lookup on this page goes
     * through it.
     */
    private final ScriptureReader library;
    /**
     * Maps an "image|bibleId|bookId" key to the final image URL; nothing in this class removes
     * entries, so a resolved URL stays fixed for the life of the renderer.
     */
    private final Map imageCache;
    /**
     * Both flags are set by loadSettings at the start of each page and gate titles and subtitles
     * in renderItem only; carousel, grid and section headers ignore them.
     */
    private boolean showSubtitles;
    private boolean showTitles;
    /**
     * Optional; when null, resolveImageUrl skips all existence probes and only applies the base
     * URL.
     */
    private ResourceChecker resourceChecker;
    /**
     * Running number shared by renderItem, renderCarousel, renderGrid and renderVerseOfTheDay to
     * build "I-n" and "A-n" ids; renderPage resets it to 0, and a skipped verse of the day still
     * advances it so later ids keep their positions.
     */
    private int itemCounter;

    /**
     * Handed to each FeedRenderer created here; created empty on first use by getItems if setItems
     * was never called.
     */
    private List items;

    /**
     * Supplies the image and alt text for the verse-of-the-day block; when null, that block is
     * skipped.
     */
    private VerseOfTheDay verseOfTheDay;

    /**
     * Answers whether a candidate image path exists, letting resolveImageUrl pick the first of
     * several locations that is present.
     */
    public interface ResourceChecker {
        boolean exists(String url);
    }

    /**
     * An empty or null image URL makes renderVerseOfTheDay emit nothing.
     */
    public interface VerseOfTheDay {
        String getImageUrl();

        String getText();
    }

    /**
     * The output format is passed up to the superclass and also decides asset paths, CSS
     * formatting and the #content rules.
     */
    public ContentsPageRenderer(ScriptureReader scriptureReader, OutputFormat outputFormat) {
        super(outputFormat);

        this.library = scriptureReader;
        imageCache = new HashMap();
    }

    /**
     * Renders a DEFAULT or HEADING item as an outer block, an optional lock and audio icon, a
     * layout div, an optional image block and an optional text block; the two final closing tags
     * end the layout div and the outer block opened here.
     */
    private void renderItem(ContentLink item) {
        BibleAndPublication bibleAndPublication = resolveSource(item);
        Bible bible = bibleAndPublication.getBible();
        Publication publication = bibleAndPublication.getPublication();

        ItemLayout layout = item.getLayout();
        String style = buildStyleAttribute(item);

        // Headings get no id or tabindex, and their class lacks "contents-item-block", so the page
        // script attaches no click handler to them.
        if (item.getType() == ContentType.HEADING) {
            writeLine("<div class=\"contents-heading-block contents-heading-block-base\"" + style + ">");
        } else {
            // The id becomes the navigation target in the page script's onClickItem, so it must
            // match the counter value used by the host for this item.
            String itemId = "I-" + this.itemCounter;
            String itewmClass = "contents-item-block contents-item-block-base " +
                     (item.isReference() ? "contents-link-ref" : "contents-link-screen");
            // Only reference items whose publication is a quiz are checked; for them, a false
            // evaluateCondition result adds the locked class and the lock icon.
            boolean quiz = item.isReference() && Publication.isQuiz(publication);

            boolean locked = false;
            if (quiz) {
                boolean matched = this.library.evaluateCondition(bible, publication);
                locked = !matched;
                if (!matched) {
                    itewmClass = itewmClass + " " + "contents-item-locked";
                }
            }

            // tabindex makes the block keyboard-focusable.
            writeLine("<div class=\"" + itewmClass + "\" id=\"" + itemId + "\"" + style + " tabindex=\"0\">");
            if (locked) {
                writeLine("<div class=\"contents-item-locked-image\">" +
                        "<img src=\"" + resolveAssetUrl("ic_lock_black_24.png") + "\"/></div>");
            }
        }

        // The audio icon's img carries its own "A-n" id, which onClickAudioItem uses directly; it
        // shares the counter value with this item's "I-n" id.
        if (item.hasAudio()) {
            String audioImage = resolveAssetUrl("ic_volume_up_black_24.png");
            String audioId = "A-" + this.itemCounter;
            writeLine("<div class=\"contents-item-audio-image\">" +
                    "<img id=\"" + audioId + "\" src=\"" + audioImage + "\"/></div>");
        }

        // Horizontal layouts render as a flex row, and IMAGE_RIGHT_TEXT_LEFT adds the reverse
        // class to flip it to row-reverse; any layout not listed leaves the class empty.
        String layoutTag = "";
        switch (layout) {
            case IMAGE_LEFT_TEXT_RIGHT:
                layoutTag = "contents-layout-horizontal";
                break;
            case IMAGE_RIGHT_TEXT_LEFT:
                layoutTag = "contents-layout-horizontal" + " " +
                        "contents-layout-reverse";
                break;
            case IMAGE_TOP_TEXT_BOTTOM:
            case TEXT_ONLY:
            case IMAGE_ONLY:
                layoutTag = "contents-layout-vertical";
                break;
        }
        
        writeLine("<div class=\"" + layoutTag + "\">");

        // The image needs both a layout that shows images and an image on the item.
        if (layout.hasImage() && item.hasImage()) {
            String imageUrl = resolveImageUrl(item.getImage(), bible, publication);
            String imageWidth = null;
            // An explicit "image-width" attribute wins; for example "40%" produces
            // style="width:40%;" on the image block.
            if (item.hasImageWidth()) {
                imageWidth = item.getAttributes().getAttribute("image-width", null);
            }

            // Without an explicit width, vertical image layouts fill the block at 100%, while
            // horizontal ones get no width style and keep the flex sizing from buildCss.
            if (imageWidth == null) {
                if ((layout == ItemLayout.IMAGE_TOP_TEXT_BOTTOM) || 
                        (layout == ItemLayout.IMAGE_ONLY)) {
                    imageWidth = "100%";
                }
            }

            String extra = "";
            if (StringUtils.isNotEmpty(imageWidth)) {
                extra = " style=\"" + "width:" + imageWidth + ";" + "\"";
            }

            writeLine("<div class=\"contents-image-block\"" + extra + ">");
            writeLine("<img class=\"contents-image\" src=\"" + imageUrl + "\"/>");
            writeLine(closeDivTag());
        }

        // Titles and subtitles have "~" replaced by non-breaking spaces so marked words stay on
        // one line.
        if (layout.hasText()) {
            writeLine("<div class=\"contents-text-block contents-text-block-base\">");

            if (item.hasTitle() && this.showTitles) {
                String title = pickText(item.getTitle());
                String className = item.isHeading() ? "contents-heading-title" : "contents-title";
                writeLine("<div class=\"" + className + "\">" + replaceTildes(title) + "</div>");
            }

            if (item.hasSubtitle() && this.showSubtitles) {
                String subtitle = pickText(item.getSubtitle());
                String className = item.isHeading() ? "contents-heading-subtitle" : "contents-subtitle";
                writeLine("<div class=\"" + className + "\">" + replaceTildes(subtitle) + "</div>");
            }

            // All seven conditions must hold before the formatted reference is shown: reference
            // display enabled in the theme, not a heading, a reference item, the "show-reference"
            // flag set, a non-null reference, and a publication that is neither converted nor a
            // quiz; an empty formatted text is also dropped.
            boolean showRef = item.getAttributes().getFlag("show-reference");

            if (isReferenceEnabled() && !item.isHeading() && item.isReference() && showRef) {
                Reference reference = item.getReference();

                if ((reference != null) &&
                        !Publication.isConvertedPublication(publication) &&
                        !Publication.isQuiz(publication)) {
                    String refText = this.library.formatReference(bible, reference);

                    if (StringUtils.isNotEmpty(refText)) {
                        writeLine("<div class=\"contents-ref\">" + refText + "</div>");
                    }
                }
            }

            writeLine(closeDivTag());
        }

        // Closes the layout div and then the outer item or heading block.
        writeLine(closeDivTag());
        writeLine(closeDivTag());
        // The counter advances for headings too, even though they carry no id.
        this.itemCounter++;
    }

    /**
     * Renders an image card with edit and share buttons; the card is clickable through its
     * "contents-item-block" class and "I-n" id.
     */
    private void renderVerseOfTheDay(ContentLink item) {
        String imageUrl = (this.verseOfTheDay != null) ? this.verseOfTheDay.getImageUrl() : null;
        // With no source or no image URL nothing is written, but the counter still advances so
        // later items keep their ids.
        if (StringUtils.isEmpty(imageUrl)) {
            this.itemCounter++;
            return;
        }

        // The section header is written only when the item has a title or subtitle.
        renderSectionHeader(item, "verse-of-the-day");
        String itemId = "I-" + this.itemCounter;
        String style = buildStyleAttribute(item);
        // Falls back to the literal "Verse of the Day" when the supplied text is empty or null;
        // the alt value is HTML-escaped before use.
        String altText = (this.verseOfTheDay != null) ? this.verseOfTheDay.getText() : "";
        if (!StringUtils.isNotEmpty(altText)) {
            altText = "Verse of the Day";
        }

        // The image URL is used as supplied, without the resolveImageUrl lookup.
        writeLine("<div class=\"contents-verse-of-the-day-block" +
                " " + "contents-item-block contents-item-block-base\" id=\"" + itemId + "\"" + style + " tabindex=\"0\">");
        writeLine("<img class=\"contents-verse-of-the-day-image\" src=\"" + imageUrl + "\" alt=\"" +
                HtmlEscape.escape(altText) + "\"/>");

        // Both buttons use fixed white icons on a translucent dark circle so they stay visible
        // over any image; their size and position come from buildCss and the HTML overrides in
        // writeStyles.
        writeLine("<div class=\"contents-verse-of-the-day-edit\" style=\"color:" + "#FFFFFF" + "; background:" +
                "rgba(0,0,0,0.35)" + ";" + "\">");
        writeLine("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
                "<path fill=\"currentColor\" d=\"M21,19V5c0,-1.1 -0.9,-2 -2,-2H5c-1.1,0 -2,0.9 -2,2v14c0,1.1 0.9,2 2,2h14c1.1,0 2,-0.9 2,-2zM8.5,13.5l2.5,3.01L14.5,12l4.5,6H5l3.5,-4.5z\"/></svg>");
        writeLine(closeDivTag());

        writeLine("<div class=\"contents-verse-of-the-day-share\" style=\"color:" + "#FFFFFF" + "; background:" +
                "rgba(0,0,0,0.35)" + ";" + "\">");
        writeLine("<svg viewBox=\"0 0 24 24\" aria-hidden=\"true\">" +
                "<path fill=\"currentColor\" d=\"M18 16.08c-.76 0-1.44.30-1.96.77L8.91 12.7c.05-.23.09-.46.09-.7s-.04-.47-.09-.7l7.05-4.11A2.99 2.99 0 0 0 18 7.91 3 3 0 1 0 15 5c0 .24.04.47.09.7L8.04 9.81A3 3 0 1 0 8.04 14.2l7.12 4.18c-.05.20-.08.41-.08.62a2.92 2.92 0 1 0 2.92-2.92z\"/></svg>");
        writeLine(closeDivTag());

        writeLine(closeDivTag());
        this.itemCounter++;
    }

    /**
     * Emits only an empty placeholder div; it assigns no id and does not advance the counter.
     */
    private void renderVideo(ContentLink item) {
        writeLine("<div class=\"contents-video\">");
        writeLine(closeDivTag());
    }

    /**
     * In HTML output, assets live under "images/", so "ic_lock_black_24.png" becomes
     * "images/ic_lock_black_24.png" before the base URL is applied.
     */
    protected String resolveAssetUrl(String file) {
        if (this.outputType == OutputFormat.HTML) {
            file = "images/" + file;
        }
        return applyBaseUrl(file);
    }

    /**
     * The contains check avoids the regex replace when no "~" is present; "~" has no special
     * meaning in a regex, so each one is replaced literally.
     */
    private String replaceTildes(String value) {
        return value.contains("~") ? value.replaceAll("~", nonBreakingSpace) : value;
    }

    /**
     * Only reference items have a source; all other items get a pair of nulls, which callers pass
     * on to resolveImageUrl and evaluateCondition.
     */
    private BibleAndPublication resolveSource(ContentLink item) {
        Publication publication = null;
        Bible bible = null;

        // Assumes a reference item always has a non-null Reference.
        if (item.isReference()) {
            Reference reference = item.getReference();
            if (reference.hasCollectionId()) {
                bible = this.library.lookupBook(reference.getCollectionId());
            } else {
                bible = this.library.getFirstBook();
            }

            // With no book found, the publication stays null as well.
            if (bible != null) {
                publication = bible.findPublication(reference.getBookNumber());
            }
        }

        return new BibleAndPublication(bible, publication);
    }

    /**
     * Content cache whose catalog holds the page's show-titles and show-subtitles switches.
     */
    private ContentCache getSettings() {
        return this.library.getContentCache();
    }

    /**
     * Static rules for items, layouts, lock and audio badges, verse of the day, carousel and grid;
     * writeStyles renders them after the theme's own styles, and feed styles are appended to the
     * same list.
     */
    private static StyleList buildCss() {
        StyleList list = new StyleList();

        list.add("div.contents-item-block-base", "position: relative; cursor: pointer;");
        // ContentsItemTouchColor is the same color-scheme key that writeScript reads for the tap
        // highlight.
        list.add("div.contents-item-block-base:hover", "background-color: ContentsItemTouchColor;");

        list.add("div.contents-heading-block-base", "position: relative;");
        list.add("div.contents-text-block-base", "text-align: left;");
        list.add("div.contents-layout-horizontal", "display: flex; flex-direction: row; align-items: center;");
        list.add("div.contents-layout-vertical", "display: flex; flex-direction: column;");

        // Combined with the horizontal class, this flips the image to the right side of the text.
        list.add("div.contents-layout-reverse", "flex-direction: row-reverse");

        list.add("div.contents-layout-horizontal .contents-text-block", "flex: 1 1 auto;");
        list.add("div.contents-layout-horizontal .contents-image-block", "float:none; margin:0; flex:0 0 auto;");
        list.add("div.contents-layout-vertical .contents-image-block", "float:none; margin:0; margin-bottom: 6px;");

        // Gives horizontal layouts a 12px gap between the image and the text; the reverse rule
        // below moves that gap to the left side.
        list.add("div.contents-layout-horizontal .contents-image-block", "margin-right:12px;");
        list.add("div.contents-layout-horizontal.contents-layout-reverse .contents-image-block",
                "margin-left:12px; margin-right:0;");

        list.add("img.contents-image", "width:100%; height:auto; display:block;");

        list.add("div.contents-item-locked", "position: relative;");
        // Draws a corner triangle behind the lock icon on locked quiz items.
        list.add("div.contents-item-locked::after", "content: ''; position: absolute; top: 0; right: 0; width: 0; height: 0; border-left: 50px solid transparent; border-top: 50px solid yellow; background-size: cover; border-width: 70px;");
        list.add("div.contents-item-locked-image", "position:absolute; top:8px; right:8px; z-index:10;");
        list.add("div.contents-item-audio-image", "position:absolute; bottom:8px; right:8px; width:24px; height:24px; z-index:10;");

        // Verse-of-the-day buttons are absolutely positioned inside this relative block; edit sits
        // 60px from the right and share sits 10px from the right.
        list.add("div.contents-verse-of-the-day-block", "padding:0; overflow:hidden; position:relative; margin-bottom:10px;");
        list.add("img.contents-verse-of-the-day-image", "width:100%; height:auto; display:block;");
        list.add("div.contents-verse-of-the-day-edit, div.contents-verse-of-the-day-share",
                "position:absolute; bottom:10px; width:40px; height:40px; display:flex; align-items:center; justify-content:center; border:none; border-radius:50%; box-shadow:none; z-index:20;");
        list.add("div.contents-verse-of-the-day-edit", "right:60px;");
        list.add("div.contents-verse-of-the-day-share", "right:10px;");
        list.add("div.contents-verse-of-the-day-edit svg, div.contents-verse-of-the-day-share svg", "width:24px; height:24px; display:block;");

        // Keeps carousel cards on one horizontally scrolling line, with the inner flex row set to
        // nowrap.
        list.add("div.contents-carousel-row", "overflow-x: auto; overflow-y: hidden; -webkit-overflow-scrolling: touch; white-space: nowrap; padding: 8px 0;");
        list.add("div.contents-carousel-inner", "display: -webkit-flex; display: flex; -webkit-flex-direction: row; flex-direction: row; -webkit-flex-wrap: nowrap; flex-wrap: nowrap; -webkit-align-items: stretch; align-items: stretch; padding-right: 1px;");
        list.add("div.contents-carousel-item-block-base", "flex: 0 0 auto; margin-right:10px; vertical-align: top; box-sizing: border-box; white-space: normal; cursor: pointer;");
        list.add("div.contents-carousel-item-block-base:hover", "background-color: ContentsItemTouchColor;");

        list.add("div.contents-carousel-inner > .contents-carousel-item-block-base:last-child", "margin-right: 0;");
        // Class nK sizes cards so about K cards plus part of the next are visible; for n3 each
        // card is (100% - 20px) / 3.25. Only n1 to n5 have rules here.
        list.add(".contents-carousel-inner.n1 .contents-carousel-item-block-base", "width: calc((100% - (0 * 10px)) / 1.20);");
        list.add(".contents-carousel-inner.n2 .contents-carousel-item-block-base", "width: calc((100% - (1 * 10px)) / 2.20);");
        list.add(".contents-carousel-inner.n3 .contents-carousel-item-block-base", "width: calc((100% - (2 * 10px)) / 3.25);");
        list.add(".contents-carousel-inner.n4 .contents-carousel-item-block-base", "width: calc((100% - (3 * 10px)) / 4.30);");
        list.add(".contents-carousel-inner.n5 .contents-carousel-item-block-base", "width: calc((100% - (4 * 10px)) / 5.30);");

        list.add("div.contents-carousel-item-block img", "width: 100%;");
        list.add("div.contents-carousel-item-text-block", "padding-top: 6px; padding-bottom: 6px;");
        list.add("div.contents-carousel-item-title-block", "display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
        list.add("div.contents-carousel-item-subtitle-block", "padding-top: 4px; display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");

        // Grid rows set width by contents-grid-cols-N, which renderGrid takes from the child
        // count; only 1 to 3 columns have width rules here.
        list.add("div.contents-grid-row", "display: -webkit-box; display: -webkit-flex; display: flex; -webkit-flex-wrap: wrap; flex-wrap: wrap; justify-content: space-between; padding: 8px 0;");
        list.add("div.contents-grid-cols-1 .contents-grid-item-block", "width: 100%;");
        list.add("div.contents-grid-cols-2 .contents-grid-item-block", "width: calc((100% - 10px) / 2);");
        list.add("div.contents-grid-cols-3 .contents-grid-item-block", "width: calc((100% - (2 * 10px)) / 3);");
        list.add("div.contents-grid-item-block-base", "flex: 0 0 auto; box-sizing: border-box; cursor: pointer;");
        list.add("div.contents-grid-item-block-base:hover", "background-color: ContentsItemTouchColor;");
        list.add("div.contents-grid-item-block-base img", "width: 100%;");
        list.add("div.contents-grid-item-text-block", "padding-top: 6px; padding-bottom: 6px;");
        list.add("div.contents-grid-item-title-block", "display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");
        list.add("div.contents-grid-item-subtitle-block", "padding-top: 4px; display: block; width: 100%; white-space: normal; overflow-wrap: break-word; word-wrap: break-word;");

        return list;
    }

    /**
     * The theme language code selects localized text in pickText and decides item visibility in
     * isVisible.
     */
    private String getLocaleKey() {
        return this.library.getTheme().getLanguageCode();
    }

    /**
     * This scheme setting is passed to getColorOverride when an item has a CUSTOM background.
     */
    private ColorSetting getReferenceColor() {
        return this.library.getTheme().getColorScheme().getSetting("ContentsItemBlockRefColor");
    }

    /**
     * A fresh FeedRenderer is created for each feed, always given this renderer's items list.
     */
    private FeedRenderer createFeedRenderer() {
        FeedRenderer result = new FeedRenderer(this.library, getOutputType());
        result.setItems(getItems());
        return result;
    }

    /**
     * Lazily creates the list so a FeedRenderer never receives null when setItems was not called.
     */
    private List getItems() {
        if (items == null) {
            items = new ArrayList();
        }
        return items;
    }

    /**
     * Picks the first existing candidate path for an image and caches it under url, bible id and
     * book id; for example "cover.png" with bible "ENG" and book "JHN" uses key
     * "cover.png|ENG|JHN", and with no source the key is "cover.png||".
     */
    private String resolveImageUrl(String url, Bible bible, Publication publication) {
        // Cached per image, bible and book
        String key = url + "|" + ((bible != null) ? bible.getId() : "") + "|" +
                ((publication != null) ? publication.getBookId() : "");
        // A cached result is returned before any existence checks, so each key is probed at most
        // once.
        if (this.imageCache.containsKey(key)) {
            return (String) this.imageCache.get(key);
        }

        String result = url;

        // Without a checker the raw url is kept and only the base URL is applied.
        if (this.resourceChecker != null) {
            // With a known source, the probes run in this order: the prefixed path, the plain
            // path, then, for Bloom player publications only, books/<bibleId>/<bookId>/url and the
            // same path with the prefix. For bible "ENG", book "JHN" and "a.png", the third
            // candidate is "books/ENG/JHN/a.png". If none exists, the unresolved url is kept.
            if ((bible != null) && (publication != null)) {
                String prefix = ScriptureReader.referencePrefix(bible, publication);
                String path1 = resolvePath(prefix + url);
                String path2 = resolvePath(url);
                String path3 = "books/" + bible.getId() + "/" + publication.getBookId() + "/" + url;
                String path4 = "books/" + bible.getId() + "/" + publication.getBookId() + "/" + prefix + url;

                if (this.resourceChecker.exists(path1)) {
                    result = path1;
                } else if (this.resourceChecker.exists(path2)) {
                    result = path2;
                } else if (publication.isBloomPlayer()) {
                    if (this.resourceChecker.exists(path3)) {
                        result = path3;
                    } else if (this.resourceChecker.exists(path4)) {
                        result = path4;
                    }
                }
            } else {
                // Without a bible or publication there is no prefix to try, so the path is
                // resolved directly without checking that it exists.
                result = resolvePath(url);
            }
        }

        // The base URL is applied to whichever candidate won, and that final form is what gets
        // cached.
        result = applyBaseUrl(result);
        this.imageCache.put(key, result);

        return result;
    }

    /**
     * Builds inline CSS from the item's background and padding targets; any other target values
     * add nothing. For example, NONE for both gives "background-color: inherit; border-radius: 0;
     * box-shadow: none; padding: 0;".
     */
    private String buildItemStyle(ContentLink item) {
        String value = "";

        ThemeTarget findTarget = item.getBackgroundTarget();
        // CUSTOM resolves the override color for the theme's current color mode; NONE clears the
        // block's background, rounding and shadow.
        switch (findTarget) {
            case CUSTOM:
                value = value + "background-color: " + item.getColorOverride(getReferenceColor())
                        .resolveValue(this.library.getTheme().getColorMode()) + ";";
                break;
            case NONE:
                value = value + "background-color: inherit;";
                value = value + " " + "border-radius: 0;";
                value = value + " " + "box-shadow: none;";
                break;
        }

        // CUSTOM padding is written in CSS order: top, right, bottom, left, for example " padding:
        // 4px 8px 4px 8px;".
        findTarget = item.getPaddingTarget();
        switch (findTarget) {
            case CUSTOM:
                value = value + " " + "padding: " + item.getPaddingTop() + "px " + item.getPaddingRight() + "px " +
                        item.getPaddingBottom() + "px " + item.getPaddingLeft() + "px;";
                break;
            case NONE:
                value = value + " " + "padding: 0;";
                break;
        }

        return value;
    }

    /**
     * Returns a ready-to-append attribute with a leading space, or an empty string so no empty
     * style attribute is written.
     */
    private String buildStyleAttribute(ContentLink item) {
        String style = buildItemStyle(item);
        if (StringUtils.isNotEmpty(style)) {
            return " style=\"" + style + "\"";
        }
        return "";
    }

    /**
     * Falls back from the theme language to LocaleEntry.DEFAULT_LANGUAGE and then to the entry's
     * default text, each step taken only when the previous result is empty or null.
     */
    private String pickText(LocaleEntry entry) {
        String result = entry.getText(getLocaleKey());
        if (StringUtils.isEmpty(result)) {
            result = entry.getText(LocaleEntry.DEFAULT_LANGUAGE);
        }
        if (StringUtils.isEmpty(result)) {
            result = entry.getDefaultText();
        }
        return result;
    }

    /**
     * Keeps the children available in the current language, in their original order; carousels and
     * grids use the result both for their early exit when it is empty and for the grid column
     * count.
     */
    private List filterVisibleItems(ContentLink parent) {
        List result = new ArrayList();

        Iterator iterator = parent.getChildren().iterator();
        while (iterator.hasNext()) {
            ContentLink child = (ContentLink) iterator.next();
            if (isVisible(child)) {
                result.add(child);
            }
        }

        return result;
    }

    /**
     * Read on every renderPage call, so a changed catalog takes effect on the next page.
     */
    private void loadSettings() {
        Catalog settings = getSettings().getCatalog();
        this.showTitles = settings.isEnabled("show-titles");
        this.showSubtitles = settings.isEnabled("show-subtitles");
    }

    /**
     * Theme-wide switch that renderItem checks before showing any formatted reference.
     */
    private boolean isReferenceEnabled() {
        return this.library.getTheme().hasReference();
    }

    /**
     * Used both for top-level items in renderPage and for children in filterVisibleItems.
     */
    private boolean isVisible(ContentLink item) {
        return item.isAvailableIn(getLocaleKey());
    }

    /**
     * Admits a theme style only when its selector is non-empty, is not markup per TextUtils2, and
     * is "body" (any case) or contains "contents" or "feed"; for example "div.contents-title"
     * passes and "p.verse" does not.
     */
    private static boolean isContentsStyle(CssStyle style) {
        String value = style.getSelector();
        if (StringUtils.isNotEmpty(value) && !TextUtils2.isMarkup(value)) {
            return (value.equalsIgnoreCase("body")) || value.contains("contents") || value.contains("feed");
        }
        return false;
    }

    /**
     * Writes CSS in cascade order: font faces, matching theme styles, #content rules, the static
     * and feed rules, then HTML-only button overrides placed last so they win over the same
     * selectors above.
     */
    private void writeStyles() {
        AppSettings theme = this.library.getTheme();

        writeFontFaces(theme.getFontFaces(), getTitle(), this.out);
        // A positive theme font size is written into the theme's own "body.contents" style, which
        // changes that shared style list and is then emitted by the loop below.
        if (theme.getFontSize() > 0) {
            theme.getStyleList().getOrCreate("body.contents").setProperty("font-size", theme.getFontSize() + "px");
        }

        ColorScheme colorScheme = theme.getColorScheme();
        String colorMode = theme.getColorMode();
        CssFormat format = (this.outputType == OutputFormat.HTML) ? CssFormat.MULTI_LINE : CssFormat.SINGLE_LINE;

        // clearScratch is passed for each rule, so each render starts from cleared scratch space.
        Iterator iterator = theme.getStyleList().iterator();

        CssStyle style;
        while (iterator.hasNext()) {
            style = (CssStyle) iterator.next();
            if (isContentsStyle(style)) {
                writeLine(style.render(colorScheme, colorMode, format, clearScratch()));
            }
        }

        // HTML output centers the content in a column at most 300px wide; other output suppresses
        // the WebKit tap highlight instead, since the script draws its own.
        writeLine("#content {");

        if (getOutputType() == OutputFormat.HTML) {
            writeLine("    width: 100%;");
            writeLine("    max-width: 300px;");
            writeLine("    margin: 0 auto;");
        } else {
            writeLine("    -webkit-tap-highlight-color: rgba(0,0,0,0);");
            writeLine("    -webkit-tap-highlight-color: transparent;");
        }

        writeLine("}");
        writeLine("");
        // Built fresh on each call, so adding the feed styles does not change the list used on
        // later pages.
        StyleList styles = buildCss();

        FeedRenderer.addFeedStyles(styles);
        iterator = styles.iterator();

        while (iterator.hasNext()) {
            style = (CssStyle) iterator.next();
            writeLine(style.render(colorScheme, colorMode, format, clearScratch()));
        }

        // Shrinks the verse-of-the-day buttons for HTML output: 30px circles with 18px icons, edit
        // moved to 46px from the right.
        if (getOutputType() == OutputFormat.HTML) {
            writeLine("div.contents-verse-of-the-day-edit, div.contents-verse-of-the-day-share {");
            writeLine("    bottom: 8px;");
            writeLine("    width: 30px;");
            writeLine("    height: 30px;");
            writeLine("}");
            writeLine("div.contents-verse-of-the-day-edit {");
            writeLine("    right: 46px;");
            writeLine("}");
            writeLine("div.contents-verse-of-the-day-share {");
            writeLine("    right: 8px;");
            writeLine("}");
            writeLine("div.contents-verse-of-the-day-edit svg, div.contents-verse-of-the-day-share svg {");
            writeLine("    width: 18px;");
            writeLine("    height: 18px;");
            writeLine("}");
        }
    }

    /**
     * The title uses the list's default text rather than the localized one.
     */
    private void writeHead(VerseList verses) {
        writeHeadOpen();
        writeCharset();
        writeViewport();
        writeLine("<title>Contents - " + verses.getTitleEntry().getDefaultText() + "</title>");
        writeStyleBlock();
        writeHeadClose();
        writeLine("");
    }

    /**
     * Emitted at the end of the body, after all blocks, so the getElementsByTagName scans below
     * find every rendered element.
     */
    private void writeScript() {
        String colorMode = this.library.getTheme().getColorMode();
        String color = this.library.getTheme().getColorScheme().getColor("ContentsItemTouchColor", colorMode);

        writeLine("function onClickItem(e) {");
        writeLine("    e.stopPropagation();");
        writeLine("    var target = e.target;");
        // Climbs from the tapped inner element, such as an image or title div, to the nearest
        // ancestor with a non-empty id, which is the "I-n" block.
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        // Flashes the scheme's touch color and waits 100 ms before navigating so the highlight is
        // visible.
        writeLine("    target.style.background='" + color + "';");
        writeLine("    setTimeout(function() {");
        // Navigation targets the bare id string, for example "I-3", or "F-<feedId>-0" for a feed
        // item.
        writeLine("        window.location.href = target.id;");
        writeLine("    }, 100);");
        writeLine("    return false;");
        writeLine("}");
        writeLine("");
        // Bound directly to the audio img, whose own "A-n" id ends the climb at once;
        // stopPropagation keeps the enclosing item's handler from also firing.
        writeLine("function onClickAudioItem(e) {");
        writeLine("    e.stopPropagation();");
        writeLine("    var target = e.target;");
        writeLine("    while (target.id == '') { target = target.parentNode; }");
        writeLine("    window.location.href = target.id;");
        writeLine("    return false;");
        writeLine("}");
        writeLine("");
        // Reports the tap position in device pixels, so a tap at 100,50 on a screen with
        // devicePixelRatio 2 navigates to "S-200-100"; the ratio defaults to 1 when absent.
        writeLine("function onClickVerseOfTheDayShare(e) {");
        writeLine("    e.stopPropagation();");
        writeLine("    var scale = window.devicePixelRatio || 1;");
        writeLine("    window.location.href = 'S-' + Math.round(e.clientX * scale) + '-' + Math.round(e.clientY * scale);");
        writeLine("    return false;");
        writeLine("}");
        writeLine("");
        // Stops propagation so tapping edit or share does not also trigger the surrounding
        // verse-of-the-day block.
        writeLine("function onClickVerseOfTheDayEdit(e) {");
        writeLine("    e.stopPropagation();");
        writeLine("    window.location.href = 'E-';");
        writeLine("    return false;");
        writeLine("}");
        writeLine("");
        // Only images inside an audio badge get the audio handler; other images are handled by
        // their enclosing block.
        writeLine("var els = document.getElementsByTagName('img');");
        writeLine("");
        writeLine("for (var i = 0; i < els.length; i++) {");
        writeLine("    if (els[i].parentNode.className.indexOf('contents-item-audio-image') >= 0) {");
        writeLine("        els[i].addEventListener('click', onClickAudioItem, false);");
        writeLine("    }");
        writeLine("}");

        // Edit and share are matched before the block classes; the verse-of-the-day card itself
        // matches "contents-item-block" and gets onClickItem.
        writeLine("els = document.getElementsByTagName('div');");
        writeLine("");
        writeLine("for (var i = 0; i < els.length; i++) {");
        writeLine("    if (els[i].className.indexOf('contents-verse-of-the-day-edit') >= 0) {");
        writeLine("        els[i].addEventListener('click', onClickVerseOfTheDayEdit, false);");
        writeLine("    } else if (els[i].className.indexOf('contents-verse-of-the-day-share') >= 0) {");
        writeLine("        els[i].addEventListener('click', onClickVerseOfTheDayShare, false);");
        // indexOf matching also accepts the "-base" class variants.
        writeLine("    } else if ((els[i].className.indexOf('contents-item-block') >= 0) ||");
        writeLine("        (els[i].className.indexOf('contents-grid-item-block') >= 0) ||");
        writeLine("        (els[i].className.indexOf('contents-carousel-item-block') >= 0) ||");
        writeLine("        (els[i].className.indexOf('feed-item-base') >= 0)) {");
        writeLine("        els[i].addEventListener('click', onClickItem, false);");
        writeLine("    }");

        writeLine("}");
        writeLine("");

        // Hover handling is set up after DOMContentLoaded for the three block kinds that carry a
        // "-base" class.
        appendHoverScript();
        writeLine("");
        writeLine("document.addEventListener('DOMContentLoaded', function() {");
        writeLine("    setupHoverBlocks('.contents-item-block-base');");
        writeLine("    setupHoverBlocks('.contents-grid-item-block-base');");
        writeLine("    setupHoverBlocks('.contents-carousel-item-block-base');");
        writeLine("});");
    }

    /**
     * Styles are inlined in the head so the page needs no external stylesheet.
     */
    private void writeStyleBlock() {
        writeLine("<style type=\"text/css\">");
        writeStyles();

        writeLine("</style>");
    }

    /**
     * Renders visible children as a horizontally scrolling row; nothing at all is written, not
     * even the header, when no child is visible.
     */
    private void renderCarousel(ContentLink item) {
        List list = filterVisibleItems(item);
        if (list.isEmpty()) {
            return;
        }

        writeLine("<div class=\"contents-carousel\">");
        renderSectionHeader(item, "carousel");
        writeLine("<div class=\"contents-carousel-row\">");

        // The "visible-items" attribute defaults to 3, giving class "n3"; values outside 1 to 5
        // produce a class with no width rule in buildCss.
        String itemClass = "n" + item.getAttributes().getInt("visible-items", 3);
        writeLine("<div class=\"contents-carousel-inner" + " " + itemClass + "\">");

        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ContentLink child = (ContentLink) iterator.next();
            BibleAndPublication bibleAndPublication = resolveSource(child);
            // Each card takes the next counter value, continuing the same "I-n" numbering as
            // top-level items.
            String id = " id=\"I-" + this.itemCounter + "\"";
            String style = buildStyleAttribute(child);

            writeLine("<div class=\"contents-carousel-item-block contents-carousel-item-block-base\"" + id + style +
                    " tabindex=\"0\">");
            ItemLayout layout = child.getLayout();
            // Uses the child's title as alt text.
            if (layout.hasImage() && child.hasImage()) {
                writeLine("<img src=\"" + resolveImageUrl(child.getImage(), bibleAndPublication.getBible(),
                        bibleAndPublication.getPublication()) + "\" alt=\"" + pickText(child.getTitle()) + "\"/>");
            }
            // Unlike renderItem, titles and subtitles here are shown whenever present, regardless
            // of the show-titles and show-subtitles settings.
            if (layout.hasText() && child.hasText()) {
                writeLine("<div class=\"contents-carousel-item-text-block\">");
                if (child.hasTitle()) {
                    writeLine("<div class=\"contents-carousel-item-title-block" + " " +
                            "contents-carousel-item-title" + "\">" +
                            replaceTildes(pickText(child.getTitle())) + "</div>");
                }
                if (child.hasSubtitle()) {
                    writeLine("<div class=\"contents-carousel-item-subtitle-block" + " " +
                            "contents-carousel-item-subtitle" + "\">" +
                            replaceTildes(pickText(child.getSubtitle())) + "</div>");
                }
                writeLine(closeDivTag());
            }
            writeLine(closeDivTag());
            this.itemCounter++;
        }

        writeLine(closeDivTag());
        writeLine(closeDivTag());
        writeLine(closeDivTag());
    }

    /**
     * Writes a header and at most "max-items" entries of the named feed; a missing or empty feed
     * writes nothing.
     */
    private void renderFeed(ContentLink item) {
        String feedId = item.getFeedId();

        Feed feed = this.library.getFeeds().getFeed(feedId);

        if ((feed == null) || feed.isEmpty()) {
            return;
        }

        FeedRenderer renderer = createFeedRenderer();
        writeLine("<div class=\"contents-feed\">");

        // The header gets id "FEED-<feedId>"; header divs are not matched by any click handler in
        // the page script.
        renderSectionHeaderWithId(item, "feed", "FEED-" + feed.getId());
        writeLine("<div class=\"contents-feed-items\">");

        FeedItem feedItem;
        // Defaults to 2; the loop also stops at the feed's size, so 5 items with max 2 render ids
        // "F-<id>-0" and "F-<id>-1". Feed items do not use the item counter.
        int maxItems = item.getAttributes().getInt("max-items", 2);
        for (int i = 0; (i < maxItems) && (i < feed.getItems().size()); i++) {
            feedItem = (FeedItem) feed.getItems().get(i);
            // The FeedRenderer writes into this renderer's output buffer, so its markup lands
            // between the divs opened and closed here.
            renderer.renderItem(getOutputBuffer(), feedItem, "F-" + feed.getId() + "-" + i);
        }

        writeLine(closeDivTag());
        writeLine(closeDivTag());
    }

    /**
     * Same card structure as the carousel, but laid out as one wrapping flex row.
     */
    private void renderGrid(ContentLink item) {
        List list = filterVisibleItems(item);
        if (list.isEmpty()) {
            return;
        }

        writeLine("<div class=\"contents-grid\">");
        renderSectionHeader(item, "grid");

        // The column count equals the number of visible children, for example three children give
        // "contents-grid-cols-3".
        writeLine("<div class=\"contents-grid-row contents-grid-cols-" + list.size() + "\">");

        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            ContentLink child = (ContentLink) iterator.next();
            BibleAndPublication bibleAndPublication = resolveSource(child);
            String id = " id=\"I-" + this.itemCounter + "\"";
            String style = buildStyleAttribute(child);

            writeLine("<div class=\"contents-grid-item-block contents-grid-item-block-base\"" + id + style + " tabindex=\"0\">");
            ItemLayout layout = child.getLayout();
            if (layout.hasImage() && child.hasImage()) {
                writeLine("<img src=\"" + resolveImageUrl(child.getImage(), bibleAndPublication.getBible(),
                        bibleAndPublication.getPublication()) + "\" alt=\"" + pickText(child.getTitle()) + "\"/>");
            }
            if (layout.hasText() && child.hasText()) {
                writeLine("<div class=\"contents-grid-item-text-block\">");
                if (child.hasTitle()) {
                    writeLine("<div class=\"contents-grid-item-title-block" + " " +
                            "contents-grid-item-title" + "\">" +
                            replaceTildes(pickText(child.getTitle())) + "</div>");
                }
                if (child.hasSubtitle()) {
                    writeLine("<div class=\"contents-grid-item-subtitle-block" + " " +
                            "contents-grid-item-subtitle" + "\">" +
                            replaceTildes(pickText(child.getSubtitle())) + "</div>");
                }
                writeLine(closeDivTag());
            }
            writeLine(closeDivTag());
            this.itemCounter++;
        }

        writeLine(closeDivTag());
        writeLine(closeDivTag());
    }

    /**
     * Shortcut for a section header without an id.
     */
    private void renderSectionHeader(ContentLink item, String typeName) {
        renderSectionHeaderWithId(item, typeName, null);
    }

    /**
     * Writes a "contents-<type>-heading" div with "-title" and "-subtitle" children, for example
     * "contents-grid-heading-title"; items without a title or subtitle get no header.
     */
    private void renderSectionHeaderWithId(ContentLink item, String typeName, String id) {
        if (item.hasText()) {
            String headingClass = "contents-" + typeName + "-heading";
            // The id is included only when given, which only renderFeed does.
            String headingId = (id != null) ? (" id=\"" + id + "\"") : "";

            writeLine("<div class=\"" + headingClass + "\"" + headingId + ">");

            if (item.hasTitle()) {
                String title = pickText(item.getTitle());
                String className = headingClass + "-title";
                writeLine("<div class=\"" + className + "\">" + replaceTildes(title) + "</div>");
            }

            if (item.hasSubtitle()) {
                String subtitle = pickText(item.getSubtitle());
                String className = headingClass + "-subtitle";
                writeLine("<div class=\"" + className + "\">" + replaceTildes(subtitle) + "</div>");
            }

            writeLine(closeDivTag());
        }
    }

    /**
     * Types not listed render nothing.
     */
    private void renderItemByType(ContentLink item) {
        ContentType type = item.getType();

        switch (type) {
            case DEFAULT:
            case HEADING:
                renderItem(item);
                return;
            case CAROUSEL:
                renderCarousel(item);
                return;
            case FEED:
                renderFeed(item);
                return;
            case GRID:
                renderGrid(item);
                return;
            case VIDEO:
                renderVideo(item);
                return;
            case VERSE_OF_THE_DAY:
                renderVerseOfTheDay(item);
                return;
        }
    }

    /**
     * Renders the whole page in one pass and returns the superclass's accumulated output.
     */
    public String renderPage(VerseList contentItems) {
        // Runs before anything is written.
        clearCaches();

        writeHead(contentItems);
        // Must come before the item loop, since renderItem reads the show-titles and
        // show-subtitles flags.
        loadSettings();
        writeBodyWithClass("contents");
        writeLine("<div id=\"content\">");

        // Restarting at 0 gives every page the ids "I-0", "I-1" and so on, in document order.
        this.itemCounter = 0;
        Iterator iterator = contentItems.getItems().iterator();

        while (iterator.hasNext()) {
            ContentLink item = (ContentLink) iterator.next();
            // Hidden top-level items are skipped before dispatch and take no counter value.
            if (isVisible(item)) {
                renderItemByType(item);
            }
        }

        // Closes the #content div.
        writeLine(closeDivTag());
        // The script goes after the content and before the body closes, so the elements it scans
        // already exist.
        writeLine("<script>");
        writeScript();
        writeLine("</script>");
        writeBodyClose();
        writeHtmlClose();

        return getOutput();
    }

    /**
     * Takes effect for images not yet cached; results already in imageCache are not rechecked.
     */
    public void setResourceChecker(ResourceChecker checker) {
        this.resourceChecker = checker;
    }

    /**
     * The given list is handed to each FeedRenderer created afterwards.
     */
    public void setItems(List items) {
        this.items = items;
    }

    /**
     * Set before renderPage; null makes the verse-of-the-day item render nothing.
     */
    public void setVerseOfTheDay(VerseOfTheDay verseOfTheDay) {
        this.verseOfTheDay = verseOfTheDay;
    }
}
