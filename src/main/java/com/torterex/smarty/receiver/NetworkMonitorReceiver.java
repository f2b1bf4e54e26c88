/*
 * Base receiver for connectivity changes: onReceive reads the active network, asks downloadEnabled
 * whether it suits downloading, and only then calls the subclass hook startDownloadService.
 * Because onReceive is final, subclasses choose only what to start, never the gating rules.
 */
package com.torterex.smarty.receiver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.torterex.smarty.domain.applogic.ota.OtaPreferenceUtil;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

public abstract class NetworkMonitorReceiver extends WakefulBroadcastReceiver {
    public static final  String TAG = NetworkMonitorReceiver.class.getSimpleName();

    @Override
    public final void onReceive(Context context, Intent intent) {
        Log.d(TAG, "connection changed - " + this.getClass().getSimpleName());
        ConnectivityManager cm =
                (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        CameraWifiManager wifiManager = new CameraWifiManager(context);
        if (downloadEnabled(wifiManager, networkInfo)) {
            startDownloadService(context);
        }
    }

    /**
     * Returns false with no active network, when it is disconnected or unavailable, or while the
     * phone is joined to a camera's WiFi; with the wifi-only preference set, only a WIFI-type
     * network passes, so mobile data yields false; otherwise any connected network passes.
     */
    public static boolean downloadEnabled(CameraWifiManager wifi, NetworkInfo networkInfo) {
        boolean enabled = true;
        if (networkInfo == null || !networkInfo.isConnected() || !networkInfo.isAvailable() || wifi.isConnectedToCamera()) {
            Log.d(TAG, "no internet connection");
            enabled = false;
        } else if (OtaPreferenceUtil.isWifiOnly()) {
            if (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) enabled = false;
        } else {
            String networkName = networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "WiFi" : "mobile data";
            Log.d(TAG, "network connected over: " + networkName);
        }
        return enabled;
    }

    protected abstract void startDownloadService(Context context);
}
