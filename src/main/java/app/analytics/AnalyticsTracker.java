/*
 * Forwards analytics calls to handlers that a subclass supplies, along with a tracking switch and
 * a TrackingConfig. This class holds no state; it only gates calls and loops over handlers. flush,
 * reset and the seven typed track methods all follow one pattern: check canDispatch, take a fresh
 * iterator over getQueuedEvents, and pass the call to each element in iteration order. The
 * collection and both flags are read again on every call, so a change to them applies from the
 * next call. A call made while either flag is off is dropped, not kept for later.
 */
package app.analytics;

import app.model2.TrackingConfig;

import java.util.Iterator;

import org.renvaren.app.lib.common.analytics.AnalyticsEventAddUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioDuration;
import org.renvaren.app.lib.common.analytics.AnalyticsEventAudioPlay;
import org.renvaren.app.lib.common.analytics.AnalyticsEventRegisterUser;
import org.renvaren.app.lib.common.analytics.AnalyticsEventScreenView;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareApp;
import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

/**
 * Every dispatch method hands its call on to each queued handler once tracking is enabled.
 */
public abstract class AnalyticsTracker {
    public void flush() {
        if (!canDispatch()) {
            return;
        }
        // Each element is cast to AnalyticsHandler, so any other object in the collection throws
        // ClassCastException and the handlers after it are not called.
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).flush();
        }
    }

    /**
     * Read only after isTrackingEnabled has returned true, and read again on every gated call, so
     * it must not return null whenever tracking is enabled.
     */
    protected abstract TrackingConfig getConfig();

    /**
     * Supplies the handlers that every call goes to; as a raw Iterable, its element type is
     * checked only by the cast inside each loop.
     */
    public abstract Iterable getQueuedEvents();

    protected abstract boolean isTrackingEnabled();

    public void reset() {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).reset();
        }
    }

    /**
     * Each track method checks the dispatch flags, then gives its event to every queued handler.
     */
    public void trackAddUser(AnalyticsEventAddUser event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).trackEvent(event);
        }
    }

    public void trackAudioDuration(AnalyticsEventAudioDuration event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).trackEvent(event);
        }
    }

    public void trackAudioPlay(AnalyticsEventAudioPlay event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).trackEvent(event);
        }
    }

    public void trackRegisterUser(AnalyticsEventRegisterUser event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).trackEvent(event);
        }
    }

    public void trackScreenView(AnalyticsEventScreenView event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).trackEvent(event);
        }
    }

    public void trackShareApp(AnalyticsEventShareApp event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).trackEvent(event);
        }
    }

    public void trackShareContent(AnalyticsEventShareContent event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        while (iterator.hasNext()) {
            ((AnalyticsHandler) iterator.next()).trackEvent(event);
        }
    }

    /**
     * Both the subclass switch and the config flag must be true; && short-circuits, so with the
     * switch off getConfig is never called.
     */
    private boolean canDispatch() {
        return isTrackingEnabled() && getConfig().isEnabled();
    }
}
