/*
 * Splits the body of an HTML document into numbered pages of a publication. convert takes the text
 * between the first body start tag and the last closing body tag and cuts it before each h1 tag.
 * It then writes each piece, trimmed, into the page of that number, fetched through
 * getOrCreatePage.
 */
package html;

import app.model2.Asset;
import app.publication.Chapter;
import app.publication.Publication;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the text of an HTML book (format="html" in the app definition) into its pages: the
 * body is split before each top-level heading ("<h1"), one page per part, so a book with three
 * h1 headings gets pages 1 to 3; a body without h1 is one page.
 */
public class HtmlConverter {

    /**
     * DOTALL lets the greedy group span line breaks, so the match runs from the first body tag to
     * the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * Requiring whitespace or ">" after "h1" keeps other tag names that begin with h1 from
     * matching.
     */
    private static final Pattern HEADING = Pattern.compile("<h1[\\s>]", Pattern.CASE_INSENSITIVE);

    private final Publication publication;

    public HtmlConverter(Publication publication) {
        this.publication = publication;
    }

    /** True for an HTML document, i.e. text with a body element. */
    public static boolean canConvert(String text) {
        return BODY.matcher(text).find();
    }

    /** The book's media (its asset) is not needed to split the text. */
    public void convert(String text, Asset media) {
        Matcher body = BODY.matcher(text);
        if (!body.find()) {
            return;
        }
        String html = body.group(1);
        Matcher heading = HEADING.matcher(html);
        int start = 0;
        int number = 1;
        while (heading.find()) {
            // Only non-blank text before a heading makes a page. For "<h1>A</h1><h1>B</h1>", the
            // empty text before A makes no page, so A is page 1 and B is page 2; an introduction
            // before the first h1 would take page 1 instead.
            if (heading.start() > start && html.substring(start, heading.start()).trim().length() > 0) {
                addPage(number++, html.substring(start, heading.start()));
            }
            start = heading.start();
        }
        // The text from the last heading on, or the whole body when there is no heading, always
        // becomes the final page.
        addPage(number, html.substring(start));
    }

    private void addPage(int number, String html) {
        Chapter page = publication.getOrCreatePage(number);
        page.setHtml(html.trim());
    }
}
