/*
 * Extends HtmlRenderer to write feed entries as HTML into a caller's buffer and to register the
 * CSS rules those blocks use. renderItem nests an outer block, an optional image block, and a text
 * block that holds the title, an optional date and the summary, then closes both blocks. Title,
 * date and summary pass through HtmlEscape before they are inserted. The id is appended as given,
 * and the image path is appended after applyBaseUrl.
 */
package app.feed;

import app.css.StyleList;
import app.html.HtmlRenderer;
import app.html.OutputFormat;
import app.publication.ScriptureReader;
import app.text.HtmlEscape;

import java.util.List;

/**
 * Writes the entries of a feed into a contents page: each entry is a block with its image, title,
 * date and summary, whose id tells the page which entry was tapped.
 */
public class FeedRenderer extends HtmlRenderer {

    private List items;

    public FeedRenderer(ScriptureReader library, OutputFormat outputType) {
        super(library, outputType);
    }

    /** The items of the contents page the feed is shown on. */
    public void setItems(List items) {
        this.items = items;
    }

    public void renderItem(StringBuilder buffer, FeedItem item, String id) {
        // Both feed-item and feed-item-base are set as classes, and the styles below target
        // feed-item-base. tabindex 0 makes the block reachable by keyboard focus.
        buffer.append("<div class=\"feed-item feed-item-base\" id=\"").append(id).append("\" tabindex=\"0\">").append(NEWLINE);
        if (item.hasImage()) {
            buffer.append("<div class=\"feed-item-image\"><img src=\"").append(applyBaseUrl(item.getImage())).append("\"/></div>").append(NEWLINE);
        }
        buffer.append("<div class=\"feed-item-text\">").append(NEWLINE);
        buffer.append(buildDivContent("feed-item-title", HtmlEscape.escape(item.getTitle()))).append(NEWLINE);
        // The date block is left out for an empty date, so no empty block is written.
        if (!item.getDate().isEmpty()) {
            buffer.append(buildDivContent("feed-item-date", HtmlEscape.escape(item.getDate()))).append(NEWLINE);
        }
        buffer.append(buildDivContent("feed-item-summary", HtmlEscape.escape(item.getSummary()))).append(NEWLINE);
        // Two closing tags: the first ends the text block and the second ends the outer entry
        // block.
        buffer.append(closeDivTag()).append(NEWLINE);
        buffer.append(closeDivTag()).append(NEWLINE);
    }

    public static void addFeedStyles(StyleList styles) {
        styles.add("div.contents-feed-heading-title", "font-weight: bold;");
        styles.add("div.feed-item-base", "display: flex; flex-direction: row; align-items: flex-start; padding: 8px 0; cursor: pointer;");
        // ContentsItemTouchColor is kept as a word in the value; CssRule.resolveColors replaces it
        // when the sheet is written with a ColorScheme that has that name.
        styles.add("div.feed-item-base:hover", "background-color: ContentsItemTouchColor;");
        // The image column takes a fixed 30% share and neither grows nor shrinks, while the text
        // column's flex of 1 1 auto takes the remaining width.
        styles.add("div.feed-item-image", "flex: 0 0 30%; margin-right: 12px;");
        styles.add("div.feed-item-image img", "width: 100%; height: auto; display: block;");
        styles.add("div.feed-item-text", "flex: 1 1 auto;");
        styles.add("div.feed-item-title", "font-weight: bold;");
        styles.add("div.feed-item-date", "font-size: 80%; opacity: 0.7;");
    }
}
