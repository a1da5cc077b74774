/*
 * Analytics event named "AddUser"; callers add attributes with withAttribute.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAddUser extends AnalyticsEvent {
    public AnalyticsEventAddUser() {
        super("AddUser");
    }
}
