/*
 * Bound service that owns one gate per service instance and hands it out through a local binder.
 * The first bind enters the gate, taking connect-to-last-camera from the bind intent (true if
 * absent), and each unbind exits it.
 */
package com.torterex.smarty.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

public class CameraConnectedGateService extends Service {

    public static final String TAG = CameraConnectedGateService.class.getSimpleName();
    public static final String ACTION_NETWORK_STATE_CHANGE = "com.torterex.smarty.wifi_NETWORK_STATE_CHANGED";

    public static final String EXTRA_CAMERA_NETWORK_STATE = "camera_network_state";
    public static final String EXTRA_SHOULD_CONNECT_ON_ENTER = "should_connect_on_enter";
    public static final String EXTRA_CAMERA_CONNECTION_MODE = "camera_connection_mode";
    public static final String EXTRA_SSID = "extra_ssid";

    private final IBinder mBinder = new LocalCameraGateBinder();

    private ICameraConnectedGate mCameraConnectedGate;
    /**
     * Cleared after the first bind, so later binds to the same instance don't enter the gate
     * again.
     */
    private boolean mJustCreated = true;

    public class LocalCameraGateBinder extends Binder {
        public ICameraConnectedGate getService() {
            return mCameraConnectedGate;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mCameraConnectedGate = new CameraConnectedGate(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        if (mJustCreated) {
            mCameraConnectedGate.onEnterGate(intent.getBooleanExtra(EXTRA_SHOULD_CONNECT_ON_ENTER, true));
            mJustCreated = false;
        }

        return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        mCameraConnectedGate.onExitGate();
        // Returning false means onRebind is not called; a later bind goes to onBind, which skips
        // onEnterGate.
        return false;
    }

}
