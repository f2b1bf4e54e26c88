/*
 * Keeps an onboarding screen bound to DeviceDiscoveryService while the screen is resumed: onResume
 * binds and onPause unbinds. On connection the service receives the subclass's callbacks, is
 * switched to onboarding mode and starts discovery. mServiceBound records whether an unbind is
 * owed. restartDiscovery forwards only when the service is both bound and connected.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.torterex.smarty.activity.fragment.onboarding.OnboardingFragmentBase;
import com.torterex.smarty.service.DeviceDiscoveryService;

/**
 * A base class for dialogs that need to start the discovery service.
 *
 */
public abstract class CameraDiscoveryFragmentBase extends OnboardingFragmentBase {
    protected DeviceDiscoveryService mDeviceDiscoveryService;
    private ServiceConnection mServiceConnection;
    private boolean mServiceBound;

    @Override
    public void onResume() {
        super.onResume();
        bindService();
    }

    @Override
    public void onPause() {
        super.onPause();
        unbindService();
    }

    private void bindService() {
        final Activity activity = getActivity();
        Intent serviceIntent = new Intent(activity, DeviceDiscoveryService.class);

        // A new connection is built only when no service reference is held; otherwise the earlier
        // connection object is reused for the rebind.
        if (mDeviceDiscoveryService == null) {
            mServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceConnected(final ComponentName name, final IBinder service) {
                    final DeviceDiscoveryService.DiscoveryBinder binder = (DeviceDiscoveryService.DiscoveryBinder) service;
                    mDeviceDiscoveryService = binder.getService();
                    mDeviceDiscoveryService.setCallbacks(getDiscoveryServiceCallbacks());
                    mDeviceDiscoveryService.setIsInOnboardingFlow(true);
                    mDeviceDiscoveryService.startDiscovery();
                }

                @Override
                public void onServiceDisconnected(final ComponentName name) {
                    mServiceBound = false;
                    mDeviceDiscoveryService = null;
                }

            };
        }
        // bindService returns false when binding fails, which leaves mServiceBound false so that
        // onPause skips the unbind.
        mServiceBound = activity.bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    private void unbindService() {
        // Unbinding a connection that is not registered throws IllegalArgumentException, so the
        // flag guards the call.
        if (mServiceBound) {
            getActivity().unbindService(mServiceConnection);
            mServiceBound = false;
        }
    }

    protected void restartDiscovery() {
        if (mServiceBound && mDeviceDiscoveryService != null) {
            mDeviceDiscoveryService.restartDiscovery();
        }
    }

    protected abstract DeviceDiscoveryService.DeviceDiscoveryCallbacks getDiscoveryServiceCallbacks();
}
