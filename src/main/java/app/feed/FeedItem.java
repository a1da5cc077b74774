/*
 * Holds one feed entry in final fields. The date goes through StringUtils.nullToEmpty in the
 * constructor, and FeedRenderer then calls isEmpty on it directly; the other fields keep whatever
 * they are given.
 */
package app.feed;

import app.util.StringUtils;

/**
 * An entry of a feed: its title, summary, image, date and the page it links to.
 */
public class FeedItem {

    private final String title;
    private final String summary;
    private final String link;
    private final String image;
    private final String date;

    public FeedItem(String title, String summary, String link, String image, String date) {
        this.title = title;
        this.summary = summary;
        this.link = link;
        this.image = image;
        this.date = StringUtils.nullToEmpty(date);
    }

    public String getTitle() {
        return title;
    }

    public String getSummary() {
        return summary;
    }

    public String getImage() {
        return image;
    }

    /**
     * FeedRenderer checks this before writing an img element, so an entry with no image gets no
     * image column.
     */
    public boolean hasImage() {
        return StringUtils.isNotEmpty(image);
    }

    public String getDate() {
        return date;
    }
}
