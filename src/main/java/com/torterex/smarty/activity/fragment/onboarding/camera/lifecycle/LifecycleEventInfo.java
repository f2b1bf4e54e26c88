package com.torterex.smarty.activity.fragment.onboarding.camera.lifecycle;

import android.os.Bundle;

/**
 * When a lifecycle event occurs in the fragment, this class stores information about it.
 *
 */
public class LifecycleEventInfo {
    /**
     * Fields are public, and the getters return these same references.
     */
    public LifecycleEvent mEvent;
    public Bundle mBundle;

    /**
     * Events built here carry a null bundle.
     */
    public LifecycleEventInfo(LifecycleEvent event) {
        this(event, null);
    }

    public LifecycleEventInfo(LifecycleEvent event, Bundle b) {
        mEvent = event;
        mBundle = b;
    }

    public LifecycleEvent getEvent() {
        return mEvent;
    }

    public Bundle getBundle() {
        return mBundle;
    }
}
