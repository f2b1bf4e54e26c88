/*
 * Keeps the app process bound to a Wi-Fi network that need not offer internet access, on Lollipop
 * and later. requestWifiNetwork registers one shared NetworkCallback whose onAvailable makes the
 * granted network the process default and whose onLost clears it, while releaseWifiNetwork
 * unregisters that callback and clears the binding. mIsRegistered records whether the callback is
 * registered, so it is unregistered before being requested again.
 */
package com.torterex.wsdk.domain.camera.connection;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

import com.torterex.common.Log;
import com.torterex.common.VersionUtil;

public class ConnectivityManagerHelper {
    private static final String TAG = ConnectivityManagerHelper.class.getSimpleName();

    private boolean mIsRegistered = false;

    private Application mContext;

    private final ConnectivityManager.NetworkCallback mNetworkCallbacks;

    private ConnectivityManagerHelper(Application context) {
        this.mContext = context;
        this.mNetworkCallbacks = initNetworkCallbacks();
    }

    private static volatile ConnectivityManagerHelper mInstance;

    /**
     * Double-checked locking on the volatile field creates a single instance; the Application from
     * the first caller is kept and later arguments are ignored.
     */
    public static ConnectivityManagerHelper getInstance(Application context) {
        ConnectivityManagerHelper result = mInstance;
        if (result == null) {
            synchronized (ConnectivityManagerHelper.class) {
                result = mInstance;
                if (result == null) {
                    mInstance = result = new ConnectivityManagerHelper(context);
                }
            }
        }
        return result;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void requestWifiNetwork() {
        if (VersionUtil.hasLollipop()) {
            Log.d(TAG, "requestWifiNetwork()");
            // Removing NET_CAPABILITY_INTERNET means the request does not require internet access,
            // so a Wi-Fi network without it can satisfy the request.
            NetworkRequest networkRequest = new NetworkRequest.Builder()
                    .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                    .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build();

            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);

            // The same callback object is reused, so an earlier registration is dropped before
            // requesting again.
            if (mIsRegistered) {
                cm.unregisterNetworkCallback(mNetworkCallbacks);
            }

            mIsRegistered = true;
            cm.requestNetwork(networkRequest, mNetworkCallbacks);
        }

    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void releaseWifiNetwork() {
        if (VersionUtil.hasLollipop()) {
            Log.d(TAG, "releaseWifiNetwork()");

            if (mIsRegistered) {
                ConnectivityManager cm = (ConnectivityManager) mContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                cm.unregisterNetworkCallback(mNetworkCallbacks);
                mIsRegistered = false;
            }
            // Clears the process binding even when no callback was registered, so a network bound
            // by onAvailable stops carrying this process's traffic.
            ConnectivityManager.setProcessDefaultNetwork(null);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ConnectivityManager.NetworkCallback initNetworkCallbacks() {
        // Null below Lollipop; both public methods check the version first, so the null callback
        // never reaches ConnectivityManager.
        return VersionUtil.hasLollipop() ?
                new ConnectivityManager.NetworkCallback() {
                    @Override
                    public void onAvailable(Network network) {
                        Log.d(TAG, "onAvailable()");
                        // Routes this process's network traffic over the granted network even when
                        // another network is the system default.
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }

                    @Override
                    public void onLost(Network network) {
                        Log.d(TAG, "onLost()");
                        ConnectivityManager.setProcessDefaultNetwork(null);
                    }
                }
                : null;
    }
}
