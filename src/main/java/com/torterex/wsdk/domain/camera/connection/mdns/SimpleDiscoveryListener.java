/*
 * Gives every NsdManager.DiscoveryListener callback an empty body, so a subclass overrides only
 * the callbacks it handles. @TargetApi marks Jelly Bean, the level where NsdManager appeared.
 */
package com.torterex.wsdk.domain.camera.connection.mdns;

import android.annotation.TargetApi;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;

/**
 * A DiscoveryListener whose callbacks do nothing, for subclasses to override the ones they need.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class SimpleDiscoveryListener implements NsdManager.DiscoveryListener {
    /**
     * Start and stop failures are ignored unless a subclass overrides these callbacks.
     */
    @Override
    public void onStartDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onStopDiscoveryFailed(String serviceType, int errorCode) {
    }

    @Override
    public void onDiscoveryStarted(String serviceType) {
    }

    @Override
    public void onDiscoveryStopped(String serviceType) {
    }

    @Override
    public void onServiceFound(NsdServiceInfo serviceInfo) {
    }

    @Override
    public void onServiceLost(NsdServiceInfo serviceInfo) {
    }
}
