/*
 * Tracks whether the device's Wi-Fi is on a camera network and reports each change as a local
 * broadcast carrying a network state, the connection mode and, in a shared Bundle, the SSID. A
 * session runs from onEnterGate, which records the Wi-Fi state and the non-camera network to
 * restore later and may start a one-off reconnect to the last camera, to onExitGate, which
 * restores that state unless ignoreNextExit was called first. In between, setConnectionMode stops
 * the active ConnectionMode strategy and starts a new one. The default strategy listens for Wi-Fi
 * disconnects, while the manual and autoconnect strategies drive their own WifiReconnectHelper,
 * whose callbacks go through the private on... methods that update mCurrent and mData and then
 * broadcast.
 */
package com.torterex.smarty.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.torterex.common.GPCommon;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;
import com.torterex.wsdk.domain.camera.connection.ConnectivityManagerHelper;
import com.torterex.wsdk.domain.camera.connection.WifiReconnectHelper;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CameraConnectedGate implements ICameraConnectedGate {
    /**
     * Carries the previous SSID across an ignored exit: onExitGate writes it when the exit is
     * ignored, and the next constructor reads it once and removes it.
     */
    private static final String PREF_KEY_PREVIOUS_SSID = "camera_connected_gate_previous_ssid";

    public Context mContext;

    /**
     * The enum reported in every broadcast and by getCurrentMode; mCurrentMode is the strategy
     * object that actually runs for it.
     */
    private ICameraConnectedGate.CameraConnectionMode mCurrentConnectionMode = ICameraConnectedGate.CameraConnectionMode.Default;

    /**
     * A single instance, so switching back to Default reuses the same receiver object that
     * DefaultMode.onStop unregisters.
     */
    private ConnectionMode mDefaultMode = new DefaultMode();
    /**
     * Starts as the default strategy without being started; onStart runs only from
     * setConnectionMode.
     */
    private ConnectionMode mCurrentMode = mDefaultMode;

    public static final String TAG = CameraConnectedGate.class.getSimpleName();
    /**
     * Whether Wi-Fi was on when the gate was entered; false makes onExitGate switch Wi-Fi off
     * again.
     */
    private boolean mPreviousWifiStateOn = false;
    private CameraWifiManager mWifi;
    /**
     * Last reported state, which sendCurrentState re-broadcasts unchanged.
     */
    private ICameraConnectedGate.CameraNetworkState mCurrent = ICameraConnectedGate.CameraNetworkState.Disconnected;
    /**
     * Shared by all broadcasts, so an SSID stored by one callback is still sent by later ones that
     * don't set it, e.g. onCameraDisconnected sends the last stored SSID.
     */
    private final Bundle mData = new Bundle();
    /**
     * One-off helper made by onEnterGate to reach the last camera; the mode strategies keep their
     * own helpers in separate fields.
     */
    private WifiReconnectHelper mWifiHelper;
    /**
     * Non-camera network the phone was on when the gate was entered; null means there is none to
     * reconnect to on exit.
     */
    private String mPreviousSsid;

    private ConnectivityManagerHelper mConnectivityManagerHelper;
    /**
     * Set by any mode other than Default; onEnterGate then skips building the last-camera helper,
     * and skips registering it if the flag turns on after the helper is built.
     */
    private boolean mEnterGateExitEarly = false;
    /**
     * One-shot flag consumed by the next onExitGate.
     */
    private boolean mIgnoreNextExit = false;

    public CameraConnectedGate(final Context applicationContext) {
        mContext = applicationContext;
        mWifi = new CameraWifiManager(mContext);

        mConnectivityManagerHelper = ConnectivityManagerHelper.getInstance(SmartyApp.getInstance());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mPreviousSsid = prefs.getString(PREF_KEY_PREVIOUS_SSID, null);

        // Removed right after reading so a saved SSID is restored by at most one gate instance.
        prefs.edit().remove(PREF_KEY_PREVIOUS_SSID).commit();
    }

    @Override
    public void ignoreNextExit() {
        Log.d(TAG, "ingore next");
        mIgnoreNextExit = true;
    }

    @Override
    public void setConnectionMode(ICameraConnectedGate.CameraConnectionMode mode) {
        setConnectionMode(mode, null);
    }

    @Override
    public void setConnectionMode(ICameraConnectedGate.CameraConnectionMode mode, String ssid) {
        mCurrentConnectionMode = mode;
        // The old strategy is stopped before being replaced so its receiver or network monitor
        // does not keep reporting next to the new one.
        mCurrentMode.onStop();
        // for all camera modes except default, stop gate task
        mEnterGateExitEarly = (mode != ICameraConnectedGate.CameraConnectionMode.Default);

        switch (mode) {
            case Autoconnect:
                Log.d(TAG, "autoconnect mode set");
                if (TextUtils.isEmpty(ssid)) {
                    // With no SSID given, falls back to the app's last camera; if that is empty
                    // too, AutoconnectMode picks any camera network it finds.
                    ssid = SmartyApp.getInstance().getLastConnectedCameraSsid();
                }
                mCurrentMode = new AutoconnectMode(mContext, ssid);
                break;
            case Manual:
                Log.d(TAG, "manual mode set");
                mCurrentMode = new ManualMode(mContext, ssid);
                break;
            case Restart:
                Log.d(TAG, "restart mode set");
                mCurrentMode = new RestartMode();
                break;
            case None:
                Log.d(TAG, "none mode set");
                // None reports Unknown and monitors nothing until another mode is set.
                mCurrent = ICameraConnectedGate.CameraNetworkState.Unknown;
                mCurrentMode = new EmptyMode();
                break;
            case Default:
            default:
                Log.d(TAG, "default mode set");
                mCurrentMode = mDefaultMode;
                // For Default with an SSID, state becomes Connected only if Wi-Fi is already on
                // that SSID; otherwise mCurrent is left as is, and no broadcast is sent here
                // either way.
                if (!TextUtils.isEmpty(ssid)) {
                    if (TextUtils.equals(ssid, mWifi.getCurrentSsid())) {
                        mCurrent = ICameraConnectedGate.CameraNetworkState.Connected;
                    }
                    mData.putString(CameraConnectedGateService.EXTRA_SSID, ssid);
                }
                break;
        }

        if (mode == CameraConnectionMode.Autoconnect) {
            mEnterGateExitEarly = true;
            Log.d(TAG, "cancel enter gate task");
        }

        // if we're not in the default/restart mode, kill any previous wifi helper
        if ((mode != CameraConnectionMode.Default && mode != CameraConnectionMode.Restart)) {
            // Only the gate-level helper from onEnterGate is affected; Default and Restart leave
            // it running.
            if (mWifiHelper != null) {
                mWifiHelper.unregisterNetworkMonitor(mContext);
            }
        }

        // For Manual and Autoconnect, onStart broadcasts a state right away and registers the
        // helper's monitor.
        mCurrentMode.onStart();
    }

    @Override
    public ICameraConnectedGate.CameraConnectionMode getCurrentMode() {
        return mCurrentConnectionMode;
    }

    @Override
    public void sendCurrentState() {
        Log.d(TAG, "send current - " + mCurrent);
        sendBroadcast(mCurrent, mData);
    }

    private void sendBroadcast(CameraNetworkState camState, Bundle data) {
        // Every broadcast carries the connection mode as it is at send time plus all extras in
        // data, and stays inside this app's process.
        Intent i = new Intent(CameraConnectedGateService.ACTION_NETWORK_STATE_CHANGE);
        i.putExtra(CameraConnectedGateService.EXTRA_CAMERA_NETWORK_STATE, camState);
        i.putExtra(CameraConnectedGateService.EXTRA_CAMERA_CONNECTION_MODE, mCurrentConnectionMode);
        i.putExtras(data);
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(i);
    }

    private void onSearchingForCamera(final String ssid) {
        Log.d(TAG, "gate: on searching - " + ssid);
        mCurrent = ICameraConnectedGate.CameraNetworkState.Searching;
        // A null or empty SSID removes the stored one so listeners don't see a stale camera name;
        // Autoconnect passes null.
        if (!TextUtils.isEmpty(ssid)) {
            mData.putString(CameraConnectedGateService.EXTRA_SSID, ssid);
        } else {
            mData.remove(CameraConnectedGateService.EXTRA_SSID);
        }
        sendBroadcast(mCurrent, mData);
    }

    private void onCameraConnected(final String ssid) {
        Log.d(TAG, "gate: on camera connected - " + ssid);
        // Stores the SSID the Wi-Fi manager reports now, not the argument.
        mData.putString(CameraConnectedGateService.EXTRA_SSID, mWifi.getCurrentSsid());
        mCurrent = ICameraConnectedGate.CameraNetworkState.Connected;
        // Paired with releaseWifiNetwork in onCameraDisconnected.
        mConnectivityManagerHelper.requestWifiNetwork();
        sendBroadcast(mCurrent, mData);
    }

    private void onCameraConnecting(String ssid) {
        Log.d(TAG, "gate: on camera connecting - " + ssid);
        mData.putString(CameraConnectedGateService.EXTRA_SSID, ssid);
        mCurrent = ICameraConnectedGate.CameraNetworkState.Connecting;
        sendBroadcast(mCurrent, mData);
    }

    private void onCameraDisconnected() {
        Log.d(TAG, "gate: on disconnecting");
        mCurrent = ICameraConnectedGate.CameraNetworkState.Disconnected;
        mConnectivityManagerHelper.releaseWifiNetwork();
        sendBroadcast(mCurrent, mData);
    }

    private void onCameraFailedAuth(String ssid) {
        Log.d(TAG, "gate: failed auth");
        mData.putString(CameraConnectedGateService.EXTRA_SSID, ssid);
        mCurrent = CameraNetworkState.FailedAuth;
        sendBroadcast(mCurrent, mData);
    }

    /**
     * Used by None: starting and stopping it does nothing.
     */
    private class EmptyMode implements ConnectionMode {

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }
    }

    /**
     * Also does nothing, but unlike None it leaves mCurrent as is, and setConnectionMode keeps the
     * gate-level helper alive for it.
     */
    private class RestartMode implements ConnectionMode {

        @Override
        public void onStart() {
        }

        @Override
        public void onStop() {
        }

    }

    /**
     * Connects only to the one SSID it was given.
     */
    private class ManualMode implements ConnectionMode {
        private final Context mContext;
        private String mPreferredNetwork;
        private WifiReconnectHelper mWifiHelper;

        public ManualMode(final Context context, final String preferredNetwork) {
            mContext = context;
            mPreferredNetwork = preferredNetwork;

            init();
        }

        @Override
        public void onStart() {
            Log.d(TAG, "manual start, current state: " + mCurrent);
            // TextUtils.equals is null-safe, so a null preferred network counts as connected only
            // if the current SSID is also null.
            boolean connected = TextUtils.equals(mPreferredNetwork, mWifi.getCurrentSsid());
            if (connected) {
                onCameraConnected(mPreferredNetwork);
            } else {
                onSearchingForCamera(mPreferredNetwork);
            }
            // Tells the helper whether the phone is already on the preferred network.
            mWifiHelper.registerNetworkMonitor(mContext, connected);
        }

        @Override
        public void onStop() {
            Log.d(TAG, "manual: stop");
            mWifiHelper.unregisterNetworkMonitor(mContext);
        }

        private void init() {
            // Wi-Fi is switched on when the mode is built, before onStart.
            mWifi.setWifiEnabled(true);
            mWifiHelper = new WifiReconnectHelper(mContext, new WifiReconnectHelper.NetworkSearcher() {
                @Override
                public String findNetwork(final List<ScanResult> inRange) {
                    Log.d(TAG, "manual: preferred network: " + mPreferredNetwork);
                    // The preferred network must have a saved configuration and appear in the
                    // scan; e.g. a saved "CamA" that is out of range makes this return null.
                    if (!TextUtils.isEmpty(mPreferredNetwork) && mWifi.doesNetworkExist(mPreferredNetwork)) {
                        for (ScanResult result : inRange) {
                            Log.d(TAG, "manual - in range: " + result.SSID);
                            if (result.SSID.equals(mPreferredNetwork)) {
                                return result.SSID;
                            }
                        }
                    }

                    return null;
                }
            }, new WifiReconnectHelper.ConnectionListener() {

                @Override
                public void onConnect(boolean success, String connectedTo) {
                    Log.d(TAG, "manual success: " + success + ", " + connectedTo);
                    if (success) {
                        onCameraConnected(connectedTo);
                    } else {
                        onCameraDisconnected();
                    }
                }

                @Override
                public void startConnecting(String ssid) {
                    onCameraConnecting(ssid);
                }

                @Override
                public void onAuthFailure(String ssid) {
                    onCameraFailedAuth(ssid);
                }

            }, 20000L);
        }
    }

    /**
     * Connects to the preferred network if possible, otherwise to any camera network with a saved
     * configuration.
     */
    private class AutoconnectMode implements ConnectionMode {
        private final Context mContext;
        private WifiReconnectHelper mWifiHelper;
        private String mPreferredNetwork;

        public AutoconnectMode(final Context context, final String preferredNetwork) {
            mContext = context;
            mPreferredNetwork = preferredNetwork;

            init(false);
        }

        @Override
        public void onStart() {
            Log.d(TAG, "Autoconnect: start: " + mWifiHelper.toString());
            // When already Connected, no Searching broadcast is sent and the helper is told it is
            // connected.
            if (mCurrent != CameraNetworkState.Connected) {
                Log.d(TAG, "Autoconnect searching, current state: " + mCurrent);
                onSearchingForCamera(null);
            }
            mWifiHelper.registerNetworkMonitor(mContext, mCurrent == CameraNetworkState.Connected);
        }

        @Override
        public void onStop() {
            Log.d(TAG, "Autoconnect: stop: " + mWifiHelper.toString());
            mWifiHelper.unregisterNetworkMonitor(mContext);
        }

        /**
         * After a failed connection it reports Disconnected and rebuilds the helper with scanFirst
         * set to true, which also gives it a fresh, empty blacklist.
         */
        public void onDisconnect() {
            // unregister listener
            Log.d(TAG, "auto connect mode - disconnect");
            onCameraDisconnected();
            mWifiHelper.unregisterNetworkMonitor(mContext);
            mWifiHelper = null;

            init(true);

            // register listener
            mWifiHelper.registerNetworkMonitor(mContext);
        }

        private void init(boolean scanFirst) {
            mWifi.setWifiEnabled(true);
            // networks that failed authentication are skipped on later searches
            final ConcurrentHashMap<String, String> ssidBlacklist = new ConcurrentHashMap<String, String>();
            // The blacklist is local to this init call, so it lasts only as long as this helper.
            mWifiHelper = new WifiReconnectHelper(mContext, new WifiReconnectHelper.NetworkSearcher() {
                @Override
                public String findNetwork(final List<ScanResult> inRange) {
                    Log.d(TAG, "autoconnect: preferred network: " + mPreferredNetwork);
                    // The preferred network is tried first, unless it failed authentication
                    // earlier or has no saved configuration.
                    if (!ssidBlacklist.containsKey(mPreferredNetwork) && !TextUtils.isEmpty(mPreferredNetwork) && mWifi.doesNetworkExist(mPreferredNetwork)) {
                        for (ScanResult result : inRange) {
                            if (result.SSID.equals(mPreferredNetwork)) {
                                return result.SSID;
                            }
                        }
                    }

                    // Fallback: the first scan result, in scan order, that is not blacklisted, has
                    // a camera BSSID and a saved configuration; e.g. once the preferred camera
                    // fails auth, the next camera in range is chosen.
                    for (ScanResult result : inRange) {
                        if (!ssidBlacklist.containsKey(result.SSID) && CameraWifiManager.isCameraNetwork(result.BSSID) && mWifi.doesNetworkExist(result.SSID)) {
                            return result.SSID;
                        }
                    }

                    return null;
                }
            }, new WifiReconnectHelper.ConnectionListener() {

                @Override
                public void onConnect(boolean success, String connectedTo) {
                    if (success) {
                        onCameraConnected(connectedTo);
                    } else {
                        // A failed connection restarts the search through onDisconnect instead of
                        // only reporting it.
                        AutoconnectMode.this.onDisconnect();
                    }
                }

                @Override
                public void startConnecting(String ssid) {
                    onCameraConnecting(ssid);
                }

                @Override
                public void onAuthFailure(String ssid) {
                    // The map is used as a set; key and value are both the SSID.
                    ssidBlacklist.put(ssid, ssid);
                    onCameraFailedAuth(ssid);
                }

            }, 30000L, scanFirst);
        }
    }

    private class DefaultMode implements ConnectionMode {
        /**
         * Guards onStop so the receiver is unregistered only after a matching onStart.
         */
        private boolean mStarted = false;

        @Override
        public void onStart() {
            Log.d(TAG, "Default: start");
            mStarted = true;

            mContext.registerReceiver(mWifiStateListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        }

        @Override
        public void onStop() {
            Log.d(TAG, "Default: stop");
            if (mStarted) {
                GPCommon.safeUnregisterReceiver(mContext, mWifiStateListener);
            }
            mStarted = false;
        }

        private BroadcastReceiver mWifiStateListener = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Parcelable parcelable = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                if (parcelable != null) {
                    NetworkInfo networkInfo = (NetworkInfo) parcelable;
                    NetworkInfo.State state = networkInfo.getState();
                    // Any Wi-Fi disconnect is reported as a camera disconnect, whatever network
                    // was lost.
                    if (state.equals(NetworkInfo.State.DISCONNECTED)) {
                        Log.d(TAG, "gate service disconnect");
                        onCameraDisconnected();
                    }
                }
            }
        };
    }

    /**
     * setConnectionMode always calls onStop on the old strategy before onStart on the new one.
     */
    private interface ConnectionMode {
        void onStart();

        void onStop();
    }

    @Override
    public void onEnterGate(boolean connectToPrevious) {
        Log.d(TAG, "enter gate service, connect arg: " + connectToPrevious);

        // Searching is broadcast first with the last camera SSID, even when it is replaced at once
        // by Connected.
        onSearchingForCamera(SmartyApp.getInstance().getLastConnectedCameraSsid());
        if (mWifi.isConnected()) {
            mPreviousWifiStateOn = true;
            // Already on a camera: report Connected and return, skipping the last-camera helper;
            // mPreviousSsid keeps any value read from preferences.
            if (mWifi.isConnectedToCamera()) {
                onCameraConnected(mWifi.getCurrentSsid());
                return;
            } else {
                // Records the non-camera network so onExitGate can reconnect to it.
                mPreviousSsid = mWifi.getCurrentSsid();
                SmartyApp.getInstance().setLastConnectedNetworkSsid(mPreviousSsid);
            }
        } else {
            // Not connected: remember whether Wi-Fi was on so exit can restore it, then turn it on
            // for the search.
            mPreviousWifiStateOn = mWifi.isWifiEnabled();
            mPreviousSsid = null;
            mWifi.setWifiEnabled(true);
        }

        if (mEnterGateExitEarly) {
            Log.d(TAG, "enter gate exit early");
            return;
        }

        String lastCamera = SmartyApp.getInstance().getLastConnectedCameraSsid();

        Log.d(TAG, "enter gate, last camera: " + lastCamera);
        // The one-off reconnect runs only with a known last camera and connectToPrevious true.
        if (!TextUtils.isEmpty(lastCamera) && connectToPrevious) {
            mWifiHelper = new WifiReconnectHelper(mContext, lastCamera, new WifiReconnectHelper.ConnectionListener() {

                @Override
                public void onConnect(boolean success, String connectedTo) {
                    if (success) {
                        onCameraConnected(connectedTo);
                    } else {
                        Log.d(TAG, "enter gate - disconnect from wifi helper");
                        onCameraDisconnected();
                    }

                    // One-shot: after the first result the helper is unregistered and dropped,
                    // success or not.
                    mWifiHelper.unregisterNetworkMonitor(mContext);
                    mWifiHelper = null;
                }

                @Override
                public void onAuthFailure(String ssidFailedAuth) {
                    onCameraFailedAuth(ssidFailedAuth);
                }

                @Override
                public void startConnecting(String ssid) {
                    onCameraConnecting(ssid);
                }
            }, 30000L);

            if (!mEnterGateExitEarly) {
                Log.d(TAG, "enter gate, register monitor for: " + mWifiHelper.toString());
                mWifiHelper.registerNetworkMonitor(mContext);
            }
        }
    }

    @Override
    public void onExitGate() {
        // The gate-level helper is released on every exit, ignored or not.
        if (mWifiHelper != null) {
            mWifiHelper.unregisterNetworkMonitor(mContext);
            mWifiHelper = null;
        }
        // An ignored exit only stops the strategy and saves mPreviousSsid for the next gate
        // instance; it leaves Wi-Fi as is and sends no broadcast.
        if (mIgnoreNextExit) {
            Log.d(TAG, "exit gate service ignored");
            mCurrentMode.onStop();
            mIgnoreNextExit = false;
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
            prefs.edit().putString(PREF_KEY_PREVIOUS_SSID, mPreviousSsid).commit();
        } else {
            Log.d(TAG, "exit gate service");
            // Remembers the camera for later autoconnect and enter-gate reconnects.
            if (mWifi.isConnectedToCamera()) {
                Log.d(TAG, "set last known camera to: " + mWifi.getCurrentSsid());
                SmartyApp.getInstance().setLastConnectedCameraSsid(mWifi.getCurrentSsid());
            }
            // Wi-Fi was off before entering, so it is turned off again and the SSID extra is set
            // to empty.
            if (!mPreviousWifiStateOn) {
                Log.d(TAG, "turn wifi off");
                mWifi.setWifiEnabled(false);
                mData.putString(CameraConnectedGateService.EXTRA_SSID, "");
            } else {
                // With a known previous network, asks to reconnect to it and reports its SSID.
                if (mPreviousSsid != null) {
                    Log.d(TAG, "request connection to: " + mPreviousSsid);
                    mWifi.connectToNetwork(mPreviousSsid);
                    mData.putString(CameraConnectedGateService.EXTRA_SSID, mPreviousSsid);
                } else {
                    // Otherwise calls enableNetwork with the app's last non-camera SSID, then
                    // disconnects from the current network.
                    mWifi.enableNetwork(SmartyApp.getInstance().getLastConnectedNetworkSsid());
                    mWifi.disconnect();
                }
            }

            Log.d(TAG, "on exit gate disconnect");
            // Sent before the strategy stops so listeners get a final Disconnected.
            onCameraDisconnected();
            mCurrentMode.onStop();
        }
    }

}
