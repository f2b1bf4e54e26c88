/*
 * Extends Android's Observable so that registering an observer twice, or unregistering one that is
 * absent, logs a warning instead of throwing IllegalStateException.
 */
package com.torterex.wsdk.domain.contract;

import android.database.Observable;

import com.torterex.common.Log;

import java.util.Collections;
import java.util.List;

/**
 * Wrapper to ignore observer state errors
 */
public class SafeStateObservable<T> extends Observable<T> implements IObservable<T> {
    public static final String TAG = SafeStateObservable.class.getSimpleName();

    @Override
    public void registerObserver(T observer) {
        try {
            // A null observer still throws IllegalArgumentException, which is not caught here.
            super.registerObserver(observer);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    @Override
    public void unregisterObserver(T observer) {
        try {
            super.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            Log.w(TAG, e.getMessage());
        }
    }

    /**
     * The unmodifiable view wraps the live list rather than copying it, so later registrations
     * show through.
     */
    public List<T> getObservers() {
        return Collections.unmodifiableList(mObservers);
    }
}
