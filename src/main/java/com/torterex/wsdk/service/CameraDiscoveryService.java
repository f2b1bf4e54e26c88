/*
 * Keeps a running list of nearby cameras found in two ways, through BLE advertisements and Wi-Fi
 * access-point scans, and publishes the combined list as a sticky broadcast. onCreate sets
 * everything up. It registers a receiver for scan-results broadcasts, starts the BLE monitor if
 * the helper initialises and reports enabled, and posts a loop that requests a Wi-Fi scan every
 * three seconds. Each matching scan result or BLE sighting becomes a Bundle stored in a map keyed
 * by address, after which broadcastResults rebuilds and re-sends the whole list. onDestroy tears
 * down the monitor, the loop and the receiver.
 */
package com.torterex.wsdk.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.torterex.common.GPNumberUtil;
import com.torterex.wsdk.domain.camera.connection.BleReconnectHelper;
import com.torterex.wsdk.domain.camera.connection.BleServices;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class CameraDiscoveryService extends Service {

    public static final String TAG = CameraDiscoveryService.class.getSimpleName();

    /**
     * Action of the sticky broadcast. Its EXTRA_SCAN_RESULTS extra holds an ArrayList of Bundles,
     * with BLE entries first and access-point entries after them.
     */
    public static final String ACTION_CAMERA_SCAN_RESULTS = "com.torterex.wsdk.ACTION_CAMERA_SCAN_RESULTS";
    public static final String EXTRA_SCAN_RESULTS = "camera_discovery_scan_results";

    /**
     * Values stored under EXTRA_DISCOVERY_TYPE in each result Bundle; this service only ever
     * produces BTLE and AP_SCAN.
     */
    public static final int DISCOVERY_TYPE_BTLE = 1;
    public static final int DISCOVERY_TYPE_MDNS = 2;
    public static final int DISCOVERY_TYPE_AP_SCAN = 3;

    /**
     * Keys inside each result Bundle. DISPLAY_PRIMARY and DISPLAY_SECONDARY are set for both kinds
     * (the name or SSID, then the address or BSSID), while the BTLE_* keys appear only on BLE
     * entries and the WIFI_* keys only on access-point entries.
     */
    public static final String EXTRA_DISCOVERY_TYPE = "discovery_type";
    public static final String EXTRA_DISPLAY_PRIMARY = "display_primary";
    public static final String EXTRA_DISPLAY_SECONDARY = "display_secondary";
    public static final String EXTRA_BTLE_NAME = "btle_name";
    public static final String EXTRA_BTLE_ADDRESS = "btle_address";
    public static final String EXTRA_WIFI_SSID = "wifi_ssid";
    public static final String EXTRA_WIFI_RSSI = "wifi_rssi";
    public static final String EXTRA_WIFI_MAC = "wifi_mac";

    /**
     * Static, so every instance of the service shares it, and a posted callback outlives an
     * instance unless removed; this is why onDestroy removes wifiScan.
     */
    private static final Handler mHandler = new Handler();

    private BleReconnectHelper mBleReconnectHelper;
    private CameraWifiManager mWifiManager;

    /**
     * Keyed by BLE device address and by access-point BSSID, so a repeat sighting replaces the
     * earlier Bundle instead of adding a duplicate.
     */
    private final HashMap<String, Bundle> mDiscoveredBle = new HashMap<String, Bundle>();
    private final HashMap<String, Bundle> mDiscoveredAPScan = new HashMap<String, Bundle>();

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind; the service is used only in its started form.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "discovery created");
        mWifiManager = new CameraWifiManager(this);
        // Registered before the first scan is posted at the end of onCreate, so the first results
        // arrive at a live receiver.
        registerReceiver(mNetworkScanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        mBleReconnectHelper = new BleReconnectHelper(this);
        // BLE scanning starts only if the helper both initialises and reports enabled; otherwise
        // discovery relies on Wi-Fi scans alone.
        if (mBleReconnectHelper.init() && mBleReconnectHelper.isEnabled()) {
            startBleScan();
        }
        mHandler.post(wifiScan);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mBleReconnectHelper.unregisterNetworkMonitor();
        mHandler.removeCallbacks(wifiScan);
        unregisterReceiver(mNetworkScanReceiver);
    }

    private BroadcastReceiver mNetworkScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "discovery found wifi results");
            // Reads the in-range list from the wrapper rather than from the intent, and keeps only
            // entries whose BSSID the wrapper classes as a camera network.
            List<ScanResult> scanResults = mWifiManager.getNetworksInRange();
            for (ScanResult result : scanResults) {
                if (CameraWifiManager.isCameraNetwork(result.BSSID)) {
                    Bundle wifiBundle = new Bundle();
                    wifiBundle.putInt(EXTRA_DISCOVERY_TYPE, DISCOVERY_TYPE_AP_SCAN);
                    wifiBundle.putString(EXTRA_DISPLAY_PRIMARY, result.SSID);
                    wifiBundle.putString(EXTRA_DISPLAY_SECONDARY, result.BSSID);
                    wifiBundle.putString(EXTRA_WIFI_MAC, result.BSSID);
                    wifiBundle.putString(EXTRA_WIFI_SSID, result.SSID);
                    wifiBundle.putInt(EXTRA_WIFI_RSSI, result.level);
                    mDiscoveredAPScan.put(result.BSSID, wifiBundle);
                }
            }
            // Broadcasts even when nothing matched, so listeners still receive the current list
            // after every scan.
            broadcastResults();
        }
    };

    /**
     * Self-rescheduling loop: each run requests a scan and posts itself again 3000 ms later, so
     * scans repeat until onDestroy removes the callback.
     */
    Runnable wifiScan = new Runnable() {
        @Override
        public void run() {
            mWifiManager.forceScan();
            mHandler.postDelayed(this, 3000);
        }
    };

    /**
     * Rebuilds the full list from both maps on every call rather than sending only the new entry,
     * so a listener always sees the whole current set.
     */
    public void broadcastResults() {
        Intent intent = new Intent(ACTION_CAMERA_SCAN_RESULTS);
        ArrayList<Bundle> scanResults = new ArrayList<Bundle>(mDiscoveredBle.values());
        ArrayList<Bundle> apScanResults = new ArrayList<Bundle>(mDiscoveredAPScan.values());
        // Only access-point entries are sorted, by RSSI. The comparator passes rhs before lhs,
        // which reverses the order the helper would give for lhs, rhs. BLE entries keep HashMap
        // iteration order, which is unspecified.
        Collections.sort(apScanResults, new Comparator<Bundle>() {
            @Override
            public int compare(Bundle lhs, Bundle rhs) {
                return GPNumberUtil.compare(rhs.getInt(EXTRA_WIFI_RSSI), lhs.getInt(EXTRA_WIFI_RSSI));
            }
        });
        scanResults.addAll(apScanResults);

        intent.putParcelableArrayListExtra(EXTRA_SCAN_RESULTS, scanResults);
        // Sticky, so a receiver registered later still gets the most recent list.
        sendStickyBroadcast(intent);
    }

    private void startBleScan() {
        mBleReconnectHelper.registerNetworkMonitor(new BleReconnectHelper.NetworkSearcher() {
            @Override
            public void onLeScanReceived(final BluetoothDevice device, int rssi, List<UUID> uuids, byte[] scanRecord) {
                // Only devices advertising the access-point service UUID from BleServices are
                // recorded.
                if (uuids.contains(BleServices.GoProAP.getUuid())) {
                    // The map update and the broadcast are posted to the shared handler instead of
                    // running on the scan callback's thread.
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Bundle bundle = new Bundle();
                            bundle.putInt(EXTRA_DISCOVERY_TYPE, DISCOVERY_TYPE_BTLE);
                            bundle.putString(EXTRA_DISPLAY_PRIMARY, device.getName());
                            bundle.putString(EXTRA_DISPLAY_SECONDARY, device.getAddress());
                            bundle.putString(EXTRA_BTLE_NAME, device.getName());
                            bundle.putString(EXTRA_BTLE_ADDRESS, device.getAddress());
                            mDiscoveredBle.put(device.getAddress(), bundle);

                            broadcastResults();
                        }
                    });
                }
            }

            @Override
            public void onLeScanStopped() {
            }
        });
    }
}
