/*
 * Analytics event named "ShareContent"; callers add attributes with withAttribute.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventShareContent extends AnalyticsEvent {
    public AnalyticsEventShareContent() {
        super("ShareContent");
    }
}
