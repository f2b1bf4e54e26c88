package com.torterex.smarty.domain.analytics;

import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import com.torterex.smarty.R;
import com.torterex.smarty.domain.pushmessage.PushMessageKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Analytics and push sink for Kahuna. No Kahuna client is bundled, so it keeps and logs the events
 * dispatched since the last flush, and hands received push messages to its callbacks while push
 * messaging is enabled.
 */
public class KahunaWrapper implements AnalyticsDispatcher.Sink {

    public interface PushNotificationCallbacks {
        void onPushNotificationReceived(Bundle bundle);
    }

    private static final String TAG = KahunaWrapper.class.getSimpleName();

    private static final KahunaWrapper sInstance = new KahunaWrapper();

    private final List<String> mPending = new ArrayList<>();
    private PushNotificationCallbacks mCallbacks;
    private volatile boolean mPushEnabled;

    public static KahunaWrapper getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        // Follows the settings switch; a missing value counts as enabled, as in SmartyPreferences.
        mPushEnabled = PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean(context.getString(R.string.prefs_key_toggle_push_messaging), true);
    }

    public void setPushNotificationCallbacks(PushNotificationCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public void enablePushMessaging(boolean enable) {
        mPushEnabled = enable;
        Log.d(TAG, "push messaging enabled: " + enable);
    }

    /**
     * Entry point for a received message (GcmIntentService); one with a notification title is a
     * push message, dropped while push messaging is off.
     */
    public void onPushMessageReceived(Bundle bundle) {
        if (mPushEnabled && mCallbacks != null && bundle.containsKey(PushMessageKeys.KEY_NOTIFICATION_TITLE)) {
            mCallbacks.onPushNotificationReceived(bundle);
        }
    }

    @Override
    public synchronized void dispatch(String event, Map<String, Object> data) {
        String entry = event + " " + data;
        mPending.add(entry);
        Log.d(TAG, "event " + entry);
    }

    @Override
    public synchronized void flush() {
        Log.i(TAG, "events: " + mPending);
        mPending.clear();
    }
}
