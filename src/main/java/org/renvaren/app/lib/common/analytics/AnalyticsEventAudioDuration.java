/*
 * Analytics event named "AudioDuration"; callers add attributes with withAttribute.
 */
package org.renvaren.app.lib.common.analytics;

public class AnalyticsEventAudioDuration extends AnalyticsEvent {
    public AnalyticsEventAudioDuration() {
        super("AudioDuration");
    }
}
