/*
 * Holds a feed's id, its title and an ordered, mutable list of entries that callers fill through
 * getItems. isEmpty reports whether that list has no entries.
 */
package app.feed;

import java.util.ArrayList;
import java.util.List;

/**
 * A news feed of the app definition (feed id title, its feed-item entries in order), shown on a
 * contents screen and on its own screen.
 */
public class Feed {

    private final String id;
    private final String title;
    private final List<FeedItem> items = new ArrayList<>();

    public Feed(String id, String title) {
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
