/*
 * Scans for camera Wi-Fi networks for a bound client and reports them through
 * DeviceDiscoveryCallbacks. Binding creates a main-thread handler and a background HandlerThread.
 * startDiscovery, or restartDiscovery once started, posts WifiDiscoveryRunnable to the background
 * thread, which turns Wi-Fi on, forces a scan and schedules GetWifiDiscoveryResults on the main
 * thread five seconds later. That step filters the networks in range down to camera networks and
 * hands them to the current callbacks. If Wi-Fi was off at start, a state receiver reports Wi-Fi
 * changes and restarts discovery once Wi-Fi is enabled; unbinding drops pending work, stops the
 * thread and swaps in no-op callbacks.
 */
package com.torterex.smarty.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.text.TextUtils;

import com.torterex.common.GPCommon;
import com.torterex.smarty.activity.fragment.onboarding.camera.model.CameraScanResult;
import com.torterex.smarty.domain.analytics.AnalyticsDispatcher;
import com.torterex.smarty.domain.model.constants.Analytics;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.util.ArrayList;
import java.util.Collection;

public class DeviceDiscoveryService extends Service{

    /**
     * Delay between forcing a scan and reading the networks in range, so the scan has time to
     * produce results.
     */
    private static final int WIFI_DISCOVERY_THRESHOLD_MILLIS = 5000;

    /**
     * When true, each results pass also dispatches an analytics event: the empty-scan event for
     * zero cameras, otherwise the success event carrying the camera count.
     */
    private boolean mIsInOnboardingFlow;

    /**
     * onCamerasDiscovered is always delivered through the main-thread handler; wifiStateChanged
     * comes either from the receiver on the main thread or from startDiscovery on the caller's
     * thread.
     */
    public interface DeviceDiscoveryCallbacks{
        public void wifiStateChanged(boolean isEnabled);
        public void onCamerasDiscovered(ArrayList<CameraScanResult> scanResults);
    }

    private CameraWifiManager mCameraWifiManager;

    private Handler mBackgroundThreadHandler;
    private Handler mMainThreadHandler;
    private HandlerThread mHandlerThread;

    private ArrayList<CameraScanResult> mCameraScanResults;

    private WifiDiscoveryRunnable mWifiDiscoveryRunnable;

    private BroadcastReceiver mWifiStateChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Any state other than enabled, including disabling and unknown, is reported as false,
            // and only the enabled state restarts discovery.
            boolean wifiIsEnabled = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED;
            if(mCallbacks != null){
                mCallbacks.wifiStateChanged(wifiIsEnabled);
            }
            if(wifiIsEnabled){
                restartDiscovery();
            }
        }
    };

    /**
     * No-op callbacks installed at unbind, so the service stops holding the departed client's
     * callbacks.
     */
    private DeviceDiscoveryCallbacks mNullCallbacks = new DeviceDiscoveryCallbacks() {
        @Override
        public void wifiStateChanged(boolean isEnabled) {

        }

        @Override
        public void onCamerasDiscovered(ArrayList<CameraScanResult> scanResults) {

        }
    };

    private DeviceDiscoveryCallbacks mCallbacks;
    private IBinder mIBinder = new DiscoveryBinder();

    @Override
    public void onCreate() {
        mCameraWifiManager = new CameraWifiManager(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // onBind runs on the main thread, so this handler posts result tasks there; the background
        // thread created next is quit in onUnbind.
        mMainThreadHandler = new Handler();
        mHandlerThread = new HandlerThread("DeviceDiscoveryServiceThread");
        mHandlerThread.start();
        mBackgroundThreadHandler = new Handler(mHandlerThread.getLooper());
        return mIBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unregisterWifiReceiver();
        // Queued scans and pending five-second result tasks are cleared before the background
        // looper quits.
        mMainThreadHandler.removeCallbacksAndMessages(null);
        mBackgroundThreadHandler.removeCallbacksAndMessages(null);
        mHandlerThread.getLooper().quit();
        mCallbacks = mNullCallbacks;
        return false;
    }

    public void startDiscovery(){
        AnalyticsDispatcher.getInstance()
                .dispatch(Analytics.GTM.CameraSetup.EVENT_SCAN_FOR_CAMERA,
                        Analytics.GTM.CameraSetup.getScanForCameraMap(Analytics.GTM.CameraSetup.ScanMethod.WIFI));
        registerWifiReceiver();
        // Kept in a field so restartDiscovery can post this same instance again.
        mWifiDiscoveryRunnable = new WifiDiscoveryRunnable();
        mBackgroundThreadHandler.post(mWifiDiscoveryRunnable);
    }

    public void setIsInOnboardingFlow(boolean isInCameraSetup) {
        this.mIsInOnboardingFlow = isInCameraSetup;
    }

    private class GetWifiDiscoveryResults implements Runnable {

        @Override
        public void run() {

            // Copies whatever the manager reports as in range at this moment, five seconds after
            // the forced scan.
            ArrayList<ScanResult> scanResults = new ArrayList<ScanResult>(mCameraWifiManager.getNetworksInRange());
            ArrayList<CameraScanResult> cameraScanResults = DeviceDiscoveryService.toCameraScanResults(scanResults);
            if(mIsInOnboardingFlow){
                int numCamera = cameraScanResults.size();
                if(numCamera == 0) {
                    AnalyticsDispatcher.getInstance()
                            .dispatch(Analytics.GTM.CameraSetup.EVENT_SCAN_FOR_CAMERA_EMPTY,
                                    Analytics.GTM.CameraSetup.getEmptyMap());
                } else {
                    AnalyticsDispatcher.getInstance()
                            .dispatch(Analytics.GTM.CameraSetup.EVENT_SCAN_FOR_CAMERA_SUCCESS,
                                    Analytics.GTM.CameraSetup.getScanForCameraSuccessMap(numCamera));
                }
            }
            // Runs on the main thread, because this task is posted to mMainThreadHandler.
            mCallbacks.onCamerasDiscovered(cameraScanResults);

        }
    }

    private class WifiDiscoveryRunnable implements Runnable {

        @Override
        public void run() {


            // Wi-Fi is enabled again before every scan, so a restart after Wi-Fi was switched off
            // still scans.
            mCameraWifiManager.setWifiEnabled(true);
            mCameraWifiManager.forceScan();

            // Each run schedules its own result task, so two quick starts deliver two result
            // lists.
            mMainThreadHandler.postDelayed(new GetWifiDiscoveryResults(), WIFI_DISCOVERY_THRESHOLD_MILLIS);
        }
    }

    private void registerWifiReceiver(){
        // The receiver is registered only when Wi-Fi is off at start; the client is then told
        // Wi-Fi is off, and the enabled broadcast that follows setWifiEnabled(true) calls
        // restartDiscovery, so discovery runs once from startDiscovery and again on enable.
        if(!mCameraWifiManager.isWifiEnabled()){

            mCallbacks.wifiStateChanged(false);
            registerReceiver(mWifiStateChangedReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));
            mCameraWifiManager.setWifiEnabled(true);
        }
    }

    private void unregisterWifiReceiver(){
        GPCommon.safeUnregisterReceiver(this, mWifiStateChangedReceiver);
    }

    public void setCallbacks(DeviceDiscoveryCallbacks callbacks){
        mCallbacks = callbacks;
    }

    /**
     * Reposts the runnable created by startDiscovery, so startDiscovery must have run first; this
     * path does not touch the Wi-Fi receiver.
     */
    public void restartDiscovery(){
        AnalyticsDispatcher.getInstance()
                .dispatch(Analytics.GTM.CameraSetup.EVENT_SCAN_FOR_CAMERA,
                        Analytics.GTM.CameraSetup.getScanForCameraMap(Analytics.GTM.CameraSetup.ScanMethod.WIFI));
        mBackgroundThreadHandler.post(mWifiDiscoveryRunnable);
    }

    /**
     * Keeps only scans whose BSSID CameraWifiManager recognises as a camera and whose SSID is
     * non-empty; for example a camera BSSID with an empty SSID and an unrelated router both drop
     * out, leaving only named camera networks. Input order is kept and empty input gives an empty
     * list.
     */
    private static ArrayList<CameraScanResult> toCameraScanResults(Collection<ScanResult> scanResults){
        ArrayList<CameraScanResult> results = new ArrayList<CameraScanResult>();

        for(ScanResult scan : scanResults){
            if(CameraWifiManager.isCameraNetwork(scan.BSSID) && !TextUtils.isEmpty(scan.SSID)){
                CameraScanResult result = new CameraScanResult(scan.SSID, scan.BSSID);
                results.add(result);
            }
        }

        return results;
    }

    /**
     * Returned from onBind; bound clients call getService to reach this instance and then call
     * setCallbacks and startDiscovery on it directly.
     */
    public class DiscoveryBinder extends Binder{
        public DeviceDiscoveryService getService(){
            return DeviceDiscoveryService.this;
        }
    }

}
