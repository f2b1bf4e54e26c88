package com.torterex.smarty.activity.fragment.onboarding.camera.lifecycle;

/**
 * Discreet lifecycle events which correspond to lifecycle changes on the fragment.
 *
 */
public enum LifecycleEvent {
    /**
     * Each value reaches listeners wrapped in a LifecycleEventInfo.
     */
    CREATE, START, SAVE_INSTANCE_STATE, STOP
}
