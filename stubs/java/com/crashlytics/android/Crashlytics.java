package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for Crashlytics: start() makes uncaught exceptions logged locally (logcat) before the
 * previous handler runs; nothing is sent anywhere. Not the real library.
 */
public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static boolean sStarted;

    private Crashlytics() {
    }

    public static synchronized void start(Context context) {
        if (sStarted) {
            return;
        }
        sStarted = true;
        final String app = context.getPackageName();
        final Thread.UncaughtExceptionHandler previous =
                Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable error) {
                Log.e(TAG, "crash in " + app + " on thread " + thread.getName(), error);
                if (previous != null) {
                    previous.uncaughtException(thread, error);
                }
            }
        });
        Log.i(TAG, "crash logging started for " + app);
    }
}
