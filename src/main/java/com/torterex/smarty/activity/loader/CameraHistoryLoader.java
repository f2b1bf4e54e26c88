/*
 * Loads the camera history records that match a selection and drops those whose Wi-Fi network is
 * no longer among the device's configured networks. Each dropped camera is also deleted through
 * the gateway. A content observer on the cameras URI watches that data for changes.
 */
package com.torterex.smarty.activity.loader;

import android.content.Context;
import android.database.ContentObserver;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.torterex.android.AsyncListLoader;
import com.torterex.smarty.domain.applogic.CameraGateway;
import com.torterex.smarty.domain.applogic.data.SelectionParameters;
import com.torterex.smarty.domain.model.CameraHistoryInfo;
import com.torterex.smarty.provider.GoProColumns;
import com.torterex.wsdk.domain.camera.connection.CameraWifiManager;

import java.util.List;

public class CameraHistoryLoader extends AsyncListLoader<CameraHistoryInfo> {

    private final CameraGateway mCameraGateway;
    private final SelectionParameters mParams;

    private final WifiManager mWifi;

    public CameraHistoryLoader(Context context, SelectionParameters params) {
        super(context);
        // A null selection falls back to SelectionParameters.DEFAULT, so loadData can always read
        // a selection and its arguments.
        if (params == null) {
            mParams = SelectionParameters.DEFAULT;
        } else {
            mParams = params;
        }
        mCameraGateway = new CameraGateway();
        mWifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    protected void registerDataObserver(ContentObserver observer) {
        getContext().getContentResolver()
                .registerContentObserver(GoProColumns.Camera.URI_CAMERAS, true, observer);
    }

    @Override
    protected List<CameraHistoryInfo> loadData() {
        List<CameraHistoryInfo> ret;
        ret = mCameraGateway.getHistoryInfo(getContext(),
                mParams.getSelection(), mParams.getSelectionArgs());
        // Drop camera history entries whose network is no longer configured,
        // and delete those cameras as well.
        List<WifiConfiguration> configuredNets = mWifi.getConfiguredNetworks();
        // Walks backwards so that removing an entry by index does not shift the entries still to
        // be checked; with three entries, removing index 2 leaves indices 1 and 0 where they were.
        for (int i = ret.size() - 1; i >= 0; i--) {
            String currentssid = ret.get(i).getSsid();
            if (CameraWifiManager.getConfig(configuredNets, currentssid) == null) {
                ret.remove(i);
                // The camera record itself is deleted by SSID, not just left out of this result.
                mCameraGateway.deleteCamera(getContext(), currentssid);
            }
        }
        return ret;
    }

}
