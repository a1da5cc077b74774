package app.feed;

import java.util.ArrayList;
import java.util.List;

/**
 * A news feed shown on a contents screen: its id and its entries, newest first.
 */
public class Feed {

    private final String id;
    private final List<FeedItem> items = new ArrayList<>();

    public Feed(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public List<FeedItem> getItems() {
        return items;
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
