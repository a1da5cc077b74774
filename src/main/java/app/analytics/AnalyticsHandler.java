/*
 * Contract each analytics service implements to receive dispatched events, with flush and reset
 * hooks.
 */
package app.analytics;

import org.renvaren.app.lib.common.analytics.AnalyticsEvent;

/**
 * Receives the events that AnalyticsTracker dispatches, one handler per analytics service.
 */
public interface AnalyticsHandler {
    void trackEvent(AnalyticsEvent event);

    void flush();

    void reset();
}
