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
 * Every dispatch method fails with a NullPointerException as soon as
 * tracking is enabled and a queued handler exists.
 */
public abstract class AnalyticsTracker {
    /**
     * Returns at once when dispatch is off, so the queue is never read then; an empty queue also
     * makes the call a no-op.
     */
    public void flush() {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    protected abstract TrackingConfig getConfig();

    public abstract Iterable getQueuedEvents();

    protected abstract boolean isTrackingEnabled();

    /**
     * Same guard as flush: nothing happens unless both enabled checks pass and the queue has an
     * entry.
     */
    public void reset() {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    /**
     * Each track method ignores its event argument and checks only the dispatch flags and whether
     * the queue is empty.
     */
    public void trackAddUser(AnalyticsEventAddUser event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public void trackAudioDuration(AnalyticsEventAudioDuration event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public void trackAudioPlay(AnalyticsEventAudioPlay event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public void trackRegisterUser(AnalyticsEventRegisterUser event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public void trackScreenView(AnalyticsEventScreenView event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public void trackShareApp(AnalyticsEventShareApp event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    public void trackShareContent(AnalyticsEventShareContent event) {
        if (!canDispatch()) {
            return;
        }
        Iterator iterator = getQueuedEvents().iterator();
        if (iterator.hasNext()) {
            iterator.next();
            throw null;
        }
    }

    /**
     * Both the subclass switch and the config flag must be true. Because && short-circuits,
     * getConfig() is only called when isTrackingEnabled() is true, so a null config is tolerated
     * while tracking is off.
     */
    private boolean canDispatch() {
        return isTrackingEnabled() && getConfig().isEnabled();
    }
}
