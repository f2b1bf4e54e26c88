/*
 * Sends Google Analytics hits through a single Tracker that is built lazily and shared by every
 * GATracker instance. The IAnalyticsTracker callbacks turn camera results into events with a fixed
 * category and action, put the result text in the label and send a value of zero.
 */
package com.torterex.smarty.domain.analytics;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.wsdk.domain.contract.IAnalyticsTracker;

/**
 * Sends screen views and events to Google Analytics through one shared Tracker (debug builds use
 * the debug property), and reports the camera's analytics as events.
 */
public class GATracker implements IAnalyticsTracker {

    /**
     * The one Tracker for the whole process, created on first use by getSharedTracker.
     */
    private static Tracker sTracker;

    private final Tracker mTracker;

    public GATracker() {
        mTracker = getSharedTracker();
    }

    /**
     * Synchronized, so two trackers created at the same time cannot both build a Tracker.
     */
    private static synchronized Tracker getSharedTracker() {
        if (sTracker == null) {
            SmartyApp app = SmartyApp.getInstance();
            // The build type picks which tracking-id string resource is used.
            int trackerId = app.isDebugBuild() ? R.string.ga_debug_trackingId : R.string.ga_trackingId;
            sTracker = GoogleAnalytics.getInstance(app).newTracker(app.getString(trackerId));
        }
        return sTracker;
    }

    public void trackView(String screenName) {
        // The screen name stays set on the shared Tracker, so the lock keeps each set-and-send
        // pair together among concurrent trackView calls.
        synchronized (mTracker) {
            mTracker.setScreenName(screenName);
            mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }
    }

    public void trackEvent(String category, String action, String label, long value) {
        mTracker.send(new HitBuilders.EventBuilder(category, action).setLabel(label).setValue(value).build());
    }

    @Override
    public void trackDualHeroConnection(String event) {
        // The connection event text goes in as the label.
        trackEvent(Analytics.Events.DualHero.CATEGORY, Analytics.Events.DualHero.Name.CONNECT, event, 0L);
    }

    @Override
    public void trackOtaOutcome(boolean success, String errorType) {
        trackEvent(Analytics.Events.OTA.CATEGORY, success ? Analytics.Events.OTA.Name.START_OTA_MODE_OK
                : Analytics.Events.OTA.Name.START_OTA_MODE_FAIL, errorType, 0L);
    }

    @Override
    public void trackWifiVersion(String version) {
        trackEvent(Analytics.Events.Network.CATEGORY, Analytics.Events.Network.Name.CONNECT_CAMERA, version, 0L);
    }
}
