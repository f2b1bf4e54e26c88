package com.torterex.smarty.domain.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands every dispatched analytics event to each registered sink, and asks the sinks to flush
 * when the last started screen stops.
 */
public class AnalyticsDispatcher {

    /**
     * Receives dispatched events; flush hands on whatever the sink still holds.
     */
    public interface Sink {
        void dispatch(String event, Map<String, Object> data);

        void flush();
    }

    private static final AnalyticsDispatcher sInstance = new AnalyticsDispatcher();

    private final CopyOnWriteArrayList<Sink> mSinks = new CopyOnWriteArrayList<>();
    private int mStartedCount;

    public static AnalyticsDispatcher getInstance() {
        return sInstance;
    }

    public void register(Sink sink) {
        mSinks.addIfAbsent(sink);
    }

    public synchronized void start(Context context) {
        mStartedCount++;
    }

    public void stop(Context context) {
        synchronized (this) {
            if (mStartedCount == 0 || --mStartedCount > 0) {
                return;
            }
        }
        for (Sink sink : mSinks) {
            sink.flush();
        }
    }

    public void dispatch(String event) {
        dispatch(event, new HashMap<String, Object>());
    }

    public void dispatch(String event, Map<String, Object> data) {
        for (Sink sink : mSinks) {
            sink.dispatch(event, data);
        }
    }
}
