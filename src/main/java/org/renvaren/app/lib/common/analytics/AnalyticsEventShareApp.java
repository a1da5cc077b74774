/*
 * Analytics event named "ShareApp"; callers add attributes with withAttribute.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareApp extends AnalyticsEvent {
    public AnalyticsEventShareApp() {
        super("ShareApp");
    }
}
