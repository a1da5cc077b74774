/*
 * Analytics event named "ScreenView"; callers add attributes with withAttribute.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventScreenView extends AnalyticsEvent {
    public AnalyticsEventScreenView() {
        super("ScreenView");
    }
}
