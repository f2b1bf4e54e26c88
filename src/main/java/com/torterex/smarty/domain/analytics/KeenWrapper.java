package com.torterex.smarty.domain.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Analytics sink for Keen. No Keen client is bundled, so it keeps and logs the events dispatched
 * since the last flush, and a flush hands the batch to the log.
 */
public class KeenWrapper implements AnalyticsDispatcher.Sink {

    private static final String TAG = KeenWrapper.class.getSimpleName();

    private static final KeenWrapper sInstance = new KeenWrapper();

    private final List<String> mPending = new ArrayList<>();
    private Context mContext;

    public static KeenWrapper getInstance() {
        return sInstance;
    }

    public void init(Context context) {
        mContext = context.getApplicationContext();
    }

    @Override
    public synchronized void dispatch(String event, Map<String, Object> data) {
        String entry = event + " " + data;
        mPending.add(entry);
        Log.d(TAG, "event " + entry);
    }

    @Override
    public synchronized void flush() {
        Log.i(TAG, mContext.getPackageName() + " events: " + mPending);
        mPending.clear();
    }
}
