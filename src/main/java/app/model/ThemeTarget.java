/*
 * Keeps a content item's description and a raw map of extra values, both set only in the
 * constructor.
 */
package app.model;

import java.util.Map;

/**
 * One entry of a content item: its description and the extra values that go with it.
 */
public class ThemeTarget {
    private final String description;
    private final Map extras;

    public ThemeTarget(String description, Map extras) {
        this.description = description;
        this.extras = extras;
    }
}
