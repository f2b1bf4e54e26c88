/*
 * Implements the gate interface without changing Wi-Fi state: entering the gate or asking for the
 * current state always broadcasts Connected with the current SSID and the Manual mode. Mode
 * changes only log, and exits and ignoreNextExit do nothing, so nothing is saved or restored.
 */
package com.torterex.smarty.service;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.torterex.common.Log;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

public class CameraConnectedGateStub implements ICameraConnectedGate {

    private Context mContext;
    public static final String TAG = CameraConnectedGateStub.class.getSimpleName();
    private CameraWifiManager mWifi;
    private final Bundle mData = new Bundle();

    public CameraConnectedGateStub(final Context applicationContext) {
        mContext = applicationContext;
        mWifi = new CameraWifiManager(mContext);
    }

    @Override
    public ICameraConnectedGate.CameraConnectionMode getCurrentMode() {
        // Returns null while its broadcasts report Manual, so callers must handle a null mode.
        return null;
    }

    @Override
    public void setConnectionMode(ICameraConnectedGate.CameraConnectionMode mode) {
        setConnectionMode(mode, null);
    }

    @Override
    public void setConnectionMode(ICameraConnectedGate.CameraConnectionMode mode, String ssid) {
        Log.i(TAG, "setConnectionMode");
    }

    @Override
    public void sendCurrentState() {
        // The current SSID is included even before onEnterGate().
        mData.putString(CameraConnectedGateService.EXTRA_SSID, mWifi.getCurrentSsid());
        // Always Connected, whatever network the phone is on.
        sendBroadcast(CameraNetworkState.Connected, mData);
    }

    private void sendBroadcast(CameraNetworkState camState, Bundle data) {
        Log.i(TAG, "sendBroadcast");
        Intent i = new Intent(CameraConnectedGateService.ACTION_NETWORK_STATE_CHANGE);
        i.putExtra(CameraConnectedGateService.EXTRA_CAMERA_NETWORK_STATE, camState);
        // The mode is fixed at Manual because this class keeps no mode.
        i.putExtra(CameraConnectedGateService.EXTRA_CAMERA_CONNECTION_MODE, CameraConnectionMode.Manual);
        i.putExtras(data);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    private void onCameraConnected(final String ssid) {
        Log.d(TAG, "gate: on camera connected - " + ssid);
        mData.putString(CameraConnectedGateService.EXTRA_SSID, mWifi.getCurrentSsid());
        sendBroadcast(CameraNetworkState.Connected, mData);
    }

    @Override
    public void onEnterGate(boolean connectToPrevious) {
        Log.d(TAG, "enter gate service");
        // The argument is ignored; entering only announces the current SSID.
        onCameraConnected(mWifi.getCurrentSsid());
    }

    @Override
    public void onExitGate() {
        // do nothing
    }

    @Override
    public void ignoreNextExit() {
        // do nothing
    }

}
