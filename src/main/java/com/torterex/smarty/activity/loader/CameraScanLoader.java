/*
 * Starts a Wi-Fi scan and returns the networks in range once scan results are broadcast or three
 * seconds have passed. A one-shot latch links the scan-results receiver to the waiting loadData
 * call. onStartLoading replaces the latch on each start, and the receiver unregisters itself on
 * its first broadcast.
 */
package com.torterex.smarty.activity.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.torterex.android.AsyncListLoader;
import com.torterex.common.GPCommon;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CameraScanLoader extends AsyncListLoader<ScanResult> {
    private static final String TAG = "CameraScanLoader";

    private CountDownLatch mLatch;
    private BroadcastReceiver mNetworkScanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregisters before counting down, so one scan releases the latch once; loadData
            // registers the receiver again for the next scan.
            GPCommon.safeUnregisterReceiver(getContext(), mNetworkScanReceiver);
            mLatch.countDown();
        }
    };

    private final CameraWifiManager mWifiHelper;

    public CameraScanLoader(Context context) {
        super(context);
        mWifiHelper = new CameraWifiManager(context);
    }

    @Override
    protected void onStartLoading() {
        // Releases any loadData still waiting on the old latch before it is replaced.
        if (mLatch != null) {
            mLatch.countDown();
        }
        mLatch = new CountDownLatch(1);

        super.onStartLoading();
    }

    @Override
    protected void onReset() {
        // Covers a reset while a scan is pending and the receiver has not yet unregistered itself.
        GPCommon.safeUnregisterReceiver(getContext(), mNetworkScanReceiver);
        super.onReset();
    }

    @Override
    protected void registerDataObserver(ContentObserver observer) {
        // do nothing
    }

    @Override
    protected void unregisterDataObserver(ContentObserver observer) {
        // do nothing
    }

    @Override
    protected List<ScanResult> loadData() {
        getContext().registerReceiver(mNetworkScanReceiver,
                new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        mWifiHelper.forceScan();

        try {
            mLatch.await(3, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Throw this away.
        }

        // The networks are read however the wait ended: broadcast, timeout or interrupt. They are
        // then copied into a new list.
        return new ArrayList<ScanResult>(mWifiHelper.getNetworksInRange());
    }

}
