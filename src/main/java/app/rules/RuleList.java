/*
 * A raw list whose VideoItem elements can be found by URL.
 */
package app.rules;

import media.VideoItem;

import java.util.ArrayList;

/**
 * The video groups whose placement rules match the page being shown (each group once).
 */
public class RuleList extends ArrayList {

    /** True when any video matched, so the page needs the video stream player. */
    public boolean hasVideoStreams() {
        return !isEmpty();
    }

    /** The video with that link, null if none. */
    public VideoItem findByUrl(String url) {
        for (Object item : this) {
            // Returns the first VideoItem whose URL equals the argument; elements of other kinds
            // are passed over, and a null argument finds nothing.
            if (item instanceof VideoItem && ((VideoItem) item).getUrl().equals(url)) {
                return (VideoItem) item;
            }
        }
        return null;
    }
}
