package app.rules;

import java.util.ArrayList;

/**
 * The video groups whose placement rules match the page being shown (a group appears once per
 * matching placement).
 */
public class RuleList extends ArrayList {

    /** True when any video matched, so the page needs the video stream player. */
    public boolean hasVideoStreams() {
        return !isEmpty();
    }
}
