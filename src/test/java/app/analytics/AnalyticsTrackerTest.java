/*
 * Checks that the tracker hands a share event to its handler only while usage-data sharing is on.
 * An anonymous AnalyticsTracker takes its config, its single handler and its tracking switch from
 * this test's fields. Setting shareUsageData between two trackShareApp calls therefore changes the
 * result without building a new tracker. The config stays enabled the whole time, so the sharing
 * switch alone decides.
 */
package app.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.model2.TrackingConfig;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.renvaren.app.lib.common.analytics.AnalyticsEvent;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;

public class AnalyticsTrackerTest {
    private final RecordingAnalyticsHandler handler = new RecordingAnalyticsHandler();
    private final TrackingConfig config = new TrackingConfig();
    private boolean shareUsageData;
    /**
     * Field initializers run in order, so handler and config exist before this subclass captures
     * them. isTrackingEnabled reads shareUsageData on every call, so a later assignment takes
     * effect at once.
     */
    private final AnalyticsTracker tracker = new AnalyticsTracker() {
        protected TrackingConfig getConfig() {
            return config;
        }

        public Iterable getQueuedEvents() {
            return Collections.singletonList(handler);
        }

        protected boolean isTrackingEnabled() {
            return shareUsageData;
        }
    };

    @Test
    public void dispatchesEventsOnlyWhenUsageDataIsShared() {
        config.setEnabled(true);
        AnalyticsEventShareApp event = new AnalyticsEventShareApp();
        event.withAttribute("shareType", "share-link").withAttribute("chapter", 3);

        tracker.trackShareApp(event);
        assertTrue(handler.getEvents().isEmpty());

        shareUsageData = true;
        tracker.trackShareApp(event);
        assertEquals(1, handler.getEvents().size());
        AnalyticsEvent received = handler.getEvents().get(0);
        assertEquals("ShareApp", received.getName());
        // Attribute values are expected back as strings, so the integer chapter 3 set on the event
        // must arrive as "3".
        Map<String, String> attributes = new LinkedHashMap<>();
        attributes.put("shareType", "share-link");
        attributes.put("chapter", "3");
        assertEquals(attributes, received.getAttributes());
    }
}
