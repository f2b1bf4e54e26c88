/*
 * Runs Wi-Fi pairing with a camera on the IntentService worker thread and reports the outcome
 * through a local broadcast. A start intent carries a bundle holding pin, digest storage and
 * hostname strings, all keyed by string resources. WifiPairingHelper.pair uses these values, and
 * its result is sent as ACTION_WIFI_PAIR_RESULT under KEY_WIFI_PAIR_RESULT.
 */
package com.torterex.smarty.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.torterex.smarty.R;
import com.torterex.smarty.SmartyApp;
import com.torterex.wsdk.domain.camera.connection.wifipair.WifiPairingHelper;

public class CameraWifiPairingService extends IntentService {

    private static final String THREAD_NAME = "camera_wifi_pairing_service_thread";
    public static final String ACTION_WIFI_PAIR_START = "action_wifi_pair_start";
    public static final String ACTION_WIFI_PAIR_RESULT = "action_wifi_pair_result";

    public static final String KEY_WIFI_PAIR_RESULT = "key_result";


    public CameraWifiPairingService() {
        super(THREAD_NAME);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, or a start intent without the bundle, is dropped and no broadcast is
        // sent.
        if (TextUtils.equals(intent.getAction(), ACTION_WIFI_PAIR_START)) {
            final Bundle bundle = intent.getBundleExtra(getString(R.string.wifi_pairing_service_key_wifi_pair_start));
            if (bundle != null) {

                WifiPairingHelper wifiPairingManager = new WifiPairingHelper(SmartyApp.getInstance());
                // pair runs on the worker thread, so later intents wait until it returns; a key
                // missing from the bundle passes null.
                final WifiPairingHelper.WifiPairingResult result = wifiPairingManager.pair(
                        bundle.getString(getString(R.string.wifi_pairing_service_key_pin)),
                        bundle.getString(getString(R.string.wifi_pairing_service_key_digest_storage)),
                        bundle.getString(getString(R.string.wifi_pairing_service_key_hostname)));

                Intent wifiPairResultIntent = new Intent(ACTION_WIFI_PAIR_RESULT);
                wifiPairResultIntent.putExtra(KEY_WIFI_PAIR_RESULT, result);
                // Only receivers registered with LocalBroadcastManager in this process get the
                // result.
                LocalBroadcastManager.getInstance(CameraWifiPairingService.this).sendBroadcast(wifiPairResultIntent);
            }
        }
    }
}
