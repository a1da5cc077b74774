/*
 * Base of the app's analytics events: each subclass fixes the name, and callers chain
 * withAttribute calls to fill the attributes.
 */
package org.renvaren.app.lib.common.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named analytics event and its attributes, kept in the order they were added.
 */
public abstract class AnalyticsEvent {
    private final String name;
    private final Map<String, String> attributes = new LinkedHashMap<>();

    protected AnalyticsEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter the event.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    /**
     * Stores the value as text and returns this event, so calls can be chained.
     */
    public AnalyticsEvent withAttribute(String key, Object value) {
        // String.valueOf turns 3 into "3" and null into "null". Adding a key again replaces its
        // value but keeps its original position.
        attributes.put(key, String.valueOf(value));
        return this;
    }
}
