/*
 * Analytics event named "RegisterUser"; callers add attributes with withAttribute.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventRegisterUser extends AnalyticsEvent {
    public AnalyticsEventRegisterUser() {
        super("RegisterUser");
    }
}
