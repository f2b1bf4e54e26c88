package com.torterex.smarty.activity.fragment.onboarding.camera.lifecycle;

/**
 * Delegate to notify lifecycle changes to a fragment.
 */
public interface ILifecycleChanged {
    /**
     * When the lifecycle has changed
     */
    void lifecycleChanged(LifecycleEventInfo info);
}
