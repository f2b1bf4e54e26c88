/*
 * Drives a Wi-Fi connection to one camera network and reports the outcome through
 * ConnectionListener. registerNetworkMonitor registers broadcast receivers, arms a main-thread
 * timeout and, when needed, starts a scan that repeats every two seconds. Each set of scan results
 * goes to the NetworkSearcher, and a match is connected to through CameraWifiManager. A completed
 * supplicant state on the matched SSID, or finding that SSID already current, leads to
 * onConnection. onConnection cancels scanning and the timeout, swaps the receivers for a
 * disconnect watcher and reports success, while unregisterNetworkMonitor removes every receiver
 * and pending callback.
 */
package com.torterex.wsdk.domain.camera.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.NetworkInfo.State;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.common.Log;

import java.util.List;

/**
 * Utility to automate the connection flow to the camera.
 */
public class WifiReconnectHelper {
    
    /**
     * The receivers are registered without a Handler and the timers use the main looper, so every
     * callback runs on the main thread. onConnect(false) can come from the timeout or from a
     * disconnect, with a null SSID if nothing ever matched.
     */
    public interface ConnectionListener {
        void onConnect(boolean connected, String ssid);
        void onAuthFailure(String ssid);
        void startConnecting(String ssid);
    }
    
    /**
     * Returns the SSID to connect to from the scan results, or null or empty when none fits; the
     * result becomes mCameraSsid.
     */
    public interface NetworkSearcher {
        String findNetwork(List<ScanResult> inRange);
    }

    /**
     * Two minutes, after which the timeout reports onConnect(false).
     */
    private static final long DEFAULT_TIMEOUT = 120000;
    public static final String TAG = WifiReconnectHelper.class.getSimpleName();
    private final CameraWifiManager mWifiManager;
    private final NetworkSearcher mNetworkTester;
    /**
     * The constructors do not set this; it holds the last NetworkSearcher result, so it is null
     * until a scan matches and each later check overwrites it.
     */
    private String mCameraSsid;
    private final ConnectionListener mConnectionListener;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mTimeoutMillis;
    private boolean mForceInitialScan = false;
 
    public WifiReconnectHelper(Context context, final String cameraSsid, ConnectionListener listener)
    {
        this(context, cameraSsid, listener, DEFAULT_TIMEOUT);
    }

    public WifiReconnectHelper(Context context, final String cameraSsid, ConnectionListener listener, long timeoutMillis)
    {
        // The default searcher matches exactly and is case-sensitive. For example, results X,
        // camera, camera return the first camera entry, and the searcher returns null when the
        // name is absent.
        this(context, new NetworkSearcher() {
            
            @Override
            public String findNetwork(List<ScanResult> inRange) {
                String ssid = null;
                for (ScanResult scan : inRange)
                {
                    if (TextUtils.equals(scan.SSID, cameraSsid))
                    {
                        ssid = scan.SSID;
                        break;
                    }
                }
                return ssid;
            }
        }, listener, timeoutMillis);
    }
    
    public WifiReconnectHelper(Context context, NetworkSearcher tester, ConnectionListener listener, long timeoutMillis)
    {
        // forceInitialScan defaults to true, so cached scan results are not checked at
        // registration.
        this(context, tester, listener, timeoutMillis, true);
    }
    
    public WifiReconnectHelper(Context context, NetworkSearcher tester, ConnectionListener listener, long timeoutMillis, boolean forceInitialScan)
    {
        mTimeoutMillis = timeoutMillis;
        mConnectionListener = listener;
        mWifiManager = new CameraWifiManager(context);
        mNetworkTester = tester;
        mForceInitialScan = forceInitialScan;
    }
    
    public void registerNetworkMonitor(Context context)
    {
        registerNetworkMonitor(context, false);
    }
    
    /**
     * The state receiver is registered in both branches. When isCurrentlyConnected is true, only
     * the disconnect receiver is added, with no timeout and no scanning.
     */
    public void registerNetworkMonitor(Context context, boolean isCurrentlyConnected)
    {
        IntentFilter filter = new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        filter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        context.registerReceiver(mWifiStateListener, filter);
        
        if (!isCurrentlyConnected)
        {
            IntentFilter scanFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            context.registerReceiver(mNetworkScanReceiver, scanFilter);
        
            // Only removeCallbacksAndMessages in onConnection or unregisterNetworkMonitor cancels
            // this. When it fires, it only reports failure, and receivers and scanning stay until
            // unregisterNetworkMonitor.
            mHandler.postDelayed(new Runnable(){

                @Override
                public void run() {
                    Log.d(TAG, "timeout: " + getDebugId());
                    mConnectionListener.onConnect(false, mCameraSsid);                   
                }        
            }, mTimeoutMillis);
            
            // Short-circuits: with mForceInitialScan the cached results are never checked.
            // Otherwise they are checked once, and scanning starts only if no match was found to
            // be current or had its connection request accepted.
            if (mForceInitialScan || !handleScanResults(context, mWifiManager.getNetworksInRange()))
            //check to see if already in range or if we should force the first scan
            {
                Log.d(TAG, "not in range, start scanning");
                startScanning();
            }
        }
        else 
            context.registerReceiver(mDisconnectedListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }

    /**
     * Returns true when the match is already current (onConnection runs at once) or a connection
     * request was accepted. It returns false when nothing matches or the request fails, so the
     * scan receiver keeps trying on later results. startConnecting fires on every match, including
     * repeats.
     */
    private boolean handleScanResults(Context context, List<ScanResult> inRange) {
        boolean found = false;
        mCameraSsid = mNetworkTester.findNetwork(inRange);
        boolean isInRange = !TextUtils.isEmpty(mCameraSsid);
        if (isInRange)
        {
            if (mConnectionListener != null)
                mConnectionListener.startConnecting(mCameraSsid);

            Log.d(TAG, "camera is in range, requesting connection: " + mCameraSsid + ": " + getDebugId());
            if (TextUtils.equals(mCameraSsid, mWifiManager.getCurrentSsid()))
            {
                found = true;
                Log.d(TAG, "already connected from scan receiver, skipping to on connect: " + getDebugId());
                onConnection(context);
            }
            else if (mWifiManager.connectToNetwork(mCameraSsid))
            {
                Log.d(TAG, "requested connection successful: " + getDebugId() );
                found = true;
            }
        }
        return found;
    }

    /**
     * first and found belong to this receiver instance and are never reset. The first broadcast
     * after registering is ignored, and after handleScanResults returns true once, all later
     * broadcasts are ignored too, even if the helper registers again.
     */
    private BroadcastReceiver mNetworkScanReceiver = new BroadcastReceiver(){
        private boolean found = false;
        private boolean first = true;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (found || first)
                first = false;
            else
            {
                List<ScanResult> results = mWifiManager.getNetworksInRange();
                if (handleScanResults(context, results)) {
                    found = true;
                }
            }
        }};

    private BroadcastReceiver mWifiStateListener = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Only a completed supplicant state on the SSID the searcher found counts;
                // connections to other networks are ignored and scanning continues.
                WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                if (wifiInfo != null) {
                    if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED)
                    {
                        Log.d(TAG, "connected to: " + mWifiManager.getCurrentSsid() + ": " + getDebugId());
                        String connectedNetwork = mWifiManager.getCurrentSsid();
                        
                        if (TextUtils.equals(mCameraSsid, connectedNetwork))
                        {
                            onConnection(context);
                        }
                    }
                }
            } 
            else if (WifiManager.SUPPLICANT_STATE_CHANGED_ACTION.equals(intent.getAction())) {
                // Defaults to -1 when the extra is missing, which never equals
                // ERROR_AUTHENTICATING. The failure is reported only after a match has set
                // mCameraSsid, and scanning and the timeout keep running.
                int connectionError = intent.getIntExtra(WifiManager.EXTRA_SUPPLICANT_ERROR, -1);
                if (connectionError == WifiManager.ERROR_AUTHENTICATING) {
                    String networkErrored = mCameraSsid;
                    
                    if (!TextUtils.isEmpty(networkErrored)) {
                        mConnectionListener.onAuthFailure(networkErrored);
                    }
                }
            }
        }};

    /**
     * Registered after a connection, or at once when already connected. It reports
     * onConnect(false) on each DISCONNECTED state and does no other cleanup.
     */
    private BroadcastReceiver mDisconnectedListener = new BroadcastReceiver(){
        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (info != null) {
                State state = info.getState();
                if (state.equals(State.DISCONNECTED)) {
                    if (mConnectionListener != null) 
                    {
                        Log.d(TAG, "wifi reconnect listener: received disconnected broadcast");
                        mConnectionListener.onConnect(false, mCameraSsid);
                    }
                }
            }
        }
    };
    
    /**
     * startScanning posts this with no delay, so the first scan is requested at once; it then
     * reposts itself every 2000 ms until removeCallbacks. For example, a 120000 ms timeout allows
     * about 60 scan requests before the timeout fires.
     */
    Runnable scan = new Runnable() {
        
        @Override
        public void run() {
            Log.d(TAG, "got results, but didn't find camera. requesting another scan...");
            mWifiManager.forceScan();
            mHandler.postDelayed(this, 2000);
        }
    };
    
    private void startScanning()
    {
        // Handler.post returns false only if the main looper is exiting; the result is only
        // logged.
        boolean worked = mHandler.post(scan);
        Log.d(TAG, "start scanning: " + worked);
    }
    
    private void stopScanning()
    {
        mHandler.removeCallbacks(scan);
    }
    
    /**
     * Removing the callbacks first means neither the timeout nor another scan can run after
     * success. Dropping the scan and state receivers keeps a repeated COMPLETED broadcast from
     * calling this again.
     */
    private void onConnection(Context context) {
        Log.d(TAG, "stop scanning: " + getDebugId()); 
        stopScanning();
        
        // This also removes the pending timeout, so onConnect(false) cannot follow a success.
        mHandler.removeCallbacksAndMessages(null); //clear all callbacks

        GPCommon.safeUnregisterReceiver(context, mNetworkScanReceiver);
        GPCommon.safeUnregisterReceiver(context, mWifiStateListener);
        
        context.registerReceiver(mDisconnectedListener, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        
        Log.d(TAG, "connected to camera, exiting ");
        if (mConnectionListener != null)
            mConnectionListener.onConnect(true, mCameraSsid);
    }

    /**
     * Passes all three receivers whichever of them were registered, then clears the main-thread
     * callbacks, which ends both the timeout and the scan loop.
     */
    public void unregisterNetworkMonitor(Context context) {
        Log.d(TAG, "unregister network monitor: " + getDebugId());
        GPCommon.safeUnregisterReceiver(context, mNetworkScanReceiver);
        GPCommon.safeUnregisterReceiver(context, mWifiStateListener);
        GPCommon.safeUnregisterReceiver(context, mDisconnectedListener);
        
        mHandler.removeCallbacksAndMessages(null); //clear all callbacks
    }
    
    private String getDebugId() {
        String raw = toString();
        return raw.substring(raw.indexOf("@"));
    }
}
