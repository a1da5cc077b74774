// Stand-in for the analytics service the app reports usage to (its SDK is not served here): a
// plain handler that records the events it receives instead of sending them anywhere.
package app.analytics;

import java.util.ArrayList;
import java.util.List;

import org.renvaren.app.lib.common.analytics.AnalyticsEvent;

public class RecordingAnalyticsHandler implements AnalyticsHandler {
    private final List<AnalyticsEvent> events = new ArrayList<>();

    public void trackEvent(AnalyticsEvent event) {
        events.add(event);
    }

    /**
     * Nothing is buffered: each event is recorded as it arrives.
     */
    public void flush() {
    }

    /**
     * Forgets the events recorded so far.
     */
    public void reset() {
        events.clear();
    }

    public List<AnalyticsEvent> getEvents() {
        return events;
    }
}
