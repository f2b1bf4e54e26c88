/*
 * Listens for connectivity broadcasts and asks the analytics service to upload stored data
 * whenever the active network is a usable Wi-Fi link that is not a camera's own network.
 */
package com.torterex.smarty.domain.cameraanalytics;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.WakefulBroadcastReceiver;
import android.util.Log;

import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

public class AnalyticsNetworkMonitor extends WakefulBroadcastReceiver {

    public final static String TAG = AnalyticsNetworkMonitor.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "connection changed - " + this.getClass().getSimpleName());
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // May be null when no network is active; isWifiConnectionAvailable treats that as
        // unavailable.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // Check to see that the wifi connection is the connected to the public internet (i.e. not to a hero)
        if (isWifiConnectionAvailable(new CameraWifiManager(context), networkInfo)) {
            AnalyticsHelper.uploadAnalytics(context);
        }

    }

    /**
     * Returns true only if the info is non-null, connected and available, its type is Wi-Fi, and
     * the Wi-Fi manager reports no camera connection; for example, a connected mobile-data network
     * returns false.
     */
    public static boolean isWifiConnectionAvailable(CameraWifiManager wifi, NetworkInfo networkInfo) {
        boolean available = false;

        if ((networkInfo == null) || !networkInfo.isConnected() || !networkInfo.isAvailable() || (networkInfo.getType() != ConnectivityManager.TYPE_WIFI) || wifi.isConnectedToCamera()) {
            Log.d(TAG, "no wifi connection available");
            available = false;
        } else {
            available = true;
        }

        return available;
    }


}
