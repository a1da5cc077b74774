/*
 * Analytics event named "AudioPlay"; callers add attributes with withAttribute.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioPlay extends AnalyticsEvent {
    public AnalyticsEventAudioPlay() {
        super("AudioPlay");
    }
}
