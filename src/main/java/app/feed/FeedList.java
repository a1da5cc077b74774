/*
 * Lookup by id returns the first feed whose id equals the argument, or null when none does.
 */
package app.feed;

import java.util.ArrayList;

/**
 * The feeds of the app.
 */
public class FeedList extends ArrayList<Feed> {

    public Feed getFeed(String id) {
        for (Feed feed : this) {
            if (feed.getId().equals(id)) {
                return feed;
            }
        }
        return null;
    }
}
