/*
 * Wraps Android's WifiManager and ConnectivityManager to find, configure and join camera Wi-Fi
 * access points. A camera is recognised by the first three octets of the access point's BSSID, and
 * saved networks are matched by quoted SSID through getConfig, which the configuration and
 * connection methods use to find a network ID before acting on it. Changes made by
 * addNetworkConfig and removeNetworkConfig go through WifiManager, and persistConfigChanges asks
 * it to save them.
 */
package com.torterex.wsdk.domain.camera.connection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.torterex.common.GPTextUtil;
import com.torterex.common.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CameraWifiManager {
    public static final String TAG = CameraWifiManager.class.getSimpleName();


    private static final String MAC_ADDRESS_PREFIX_1 = "d8:96:85";
    private static final String MAC_ADDRESS_PREFIX_2 = "d4:d9:19";
    private static final String MAC_ADDRESS_PREFIX_3 = "f4:dd:9e";

    /**
     * Compared with the first three BSSID octets in isCameraNetwork; matching is exact string
     * equality, so entries are lowercase and colon-separated.
     */
    private static final List<String> OUIs = new ArrayList<>();

    static {
        OUIs.add(MAC_ADDRESS_PREFIX_1);
        OUIs.add(MAC_ADDRESS_PREFIX_2);
        OUIs.add(MAC_ADDRESS_PREFIX_3);
    }

    public static boolean isHawaiiCameraUnconfigured(String ssid) {
        // Lowercases, then requires exactly "gp" plus eight digits: "GP12345678" matches,
        // "gp1234567" and "gp123456789" do not. A null ssid throws NullPointerException.
        return ssid.toLowerCase(Locale.US).matches("^gp[0-9]{8}$");
    }

    public static boolean isLegacyCameraUnconfigured(String ssid) {
        // Case-insensitive prefix test on the lowercased SSID; a null ssid throws
        // NullPointerException.
        return ssid.toLowerCase(Locale.US).startsWith("gopro-bp");
    }


    private final ConnectivityManager mConnectivityManager;
    private final WifiManager mWifi;

    public CameraWifiManager(Context context) {
        // Both system services come from the application context, and the passed context itself is
        // not kept.
        Context appContext = context.getApplicationContext();
        mWifi = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        mConnectivityManager = (ConnectivityManager) appContext.getSystemService(Context
                .CONNECTIVITY_SERVICE);
    }


    /**
     * Checks if the Smart Device is connected to any wifi network
     */
    public boolean isConnected() {
        // The active network's type is not checked; Wi-Fi is implied only by getCurrentSsid, which
        // is non-empty once the supplicant has completed association.
        NetworkInfo networkInfo = mConnectivityManager.getActiveNetworkInfo();
        return networkInfo != null &&
                networkInfo.isConnected() &&
                networkInfo.isAvailable() &&
                !TextUtils.isEmpty(getCurrentSsid());

    }

    /**
     * Checks whether the currently connected access point has a camera MAC address (OUI).
     */
    public boolean isConnectedToCamera() {
        return isCameraNetwork(getCurrentMacAddress());
    }

    public static boolean isCameraNetwork(String networkBssid) {
        if (networkBssid != null) {
            // ensure valid MAC addr
            String[] macTuples;
            try {
                // validateMac signals a malformed address with IllegalArgumentException, which is
                // treated as not a camera.
                macTuples = GPNetworkUtils.validateMac(networkBssid);
            } catch (IllegalArgumentException e) {
                return false;
            }

            // extract the OUI
            String[] ouiTuples = Arrays.copyOf(macTuples, 3);
            int leadingOctet = Integer.parseInt(ouiTuples[0], 16);
            // Clears bit 0x02, the locally administered bit, so that variant of an address matches
            // too: "da" is 0xda, 0xda & 0xFD = 0xd8, so "da:96:85:…" yields "d8:96:85". Only this
            // octet is reformatted with %02x; the other two are used as validateMac returned them.
            leadingOctet &= 0xFD;
            String oui = String.format(Locale.ENGLISH, "%02x:%s:%s", leadingOctet, ouiTuples[1],
                    ouiTuples[2]);

            // is the OUI valid?
            for (String validOui : OUIs) {
                if (validOui.equals(oui)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the specified network exists locally in the wifi manager configurations
     */
    public boolean doesNetworkExist(String ssid) {
        return getConfig(ssid) != null;
    }

    /**
     * Check if the specified network is disabled in the wifi manager configurations
     */
    public boolean isNetworkDisabled(String ssid) {
        WifiConfiguration config = getConfig(ssid);
        // A missing configuration counts as not disabled.
        return config != null && config.status == WifiConfiguration.Status.DISABLED;
    }

    /**
     * Remove the specified network configuration from the wifi manager if it exists
     */
    public void removeNetworkConfig(String ssid) {
        WifiConfiguration config = getConfig(ssid);
        if (config != null) {
            mWifi.removeNetwork(config.networkId);
        }
    }

    /**
     * Replaces any existing configuration for ssid with a new WPA-PSK configuration and enables it
     */
    public void addNetworkConfig(String password, String ssid) {
        WifiConfiguration config = getConfig(ssid);
        if (config != null) {
            mWifi.removeNetwork(config.networkId);
        }

        WifiConfiguration wifiConfig = new WifiConfiguration();
        // The quotes mark the SSID and passphrase as text, and getConfig looks networks up in this
        // quoted form.
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);
        // addNetwork returns the new network ID, or -1 if the network could not be added.
        wifiConfig.networkId = mWifi.addNetwork(wifiConfig);

        // disableOthers is false, so other saved networks stay enabled; nothing is saved until
        // persistConfigChanges.
        mWifi.enableNetwork(wifiConfig.networkId, false);
    }

    public boolean persistConfigChanges() {
        return mWifi.saveConfiguration();
    }

    /**
     * Returns whether connecting to the saved configuration of ssid was initiated
     */
    public boolean connectToNetwork(String ssid) {
        // Three outcomes: no saved configuration gives false; already being on this SSID gives
        // true without touching WifiManager; otherwise enableNetwork with disableOthers true
        // disables the other saved networks so the system tries this one.
        boolean successfullyInitiated = true;

        WifiConfiguration config = getConfig(ssid);
        if (config == null) {
            successfullyInitiated = false;
        } else if (TextUtils.equals(getCurrentSsid(), ssid)) {
            Log.d(WifiReconnectHelper.TAG, "already connected to: " + ssid);
            successfullyInitiated = true;
        } else {
            successfullyInitiated = mWifi.enableNetwork(config.networkId, true);
        }
        return successfullyInitiated;
    }

    public boolean enableNetwork(String ssid) {
        boolean successfullyInitiated = true;

        WifiConfiguration config = getConfig(ssid);
        if (config == null) {
            successfullyInitiated = false;
        } else {
            // disableOthers is false, so this marks the network usable without forcing a switch to
            // it.
            successfullyInitiated = mWifi.enableNetwork(config.networkId, false);
        }
        return successfullyInitiated;
    }

    public List<ScanResult> getNetworksInRange() {
        List<ScanResult> networksInRange = mWifi.getScanResults();
        if (networksInRange == null) {
            networksInRange = new ArrayList<>();
        } else {
            // Sorting works on a local copy rather than on the list WifiManager returned.
            networksInRange = new ArrayList<>(networksInRange);

            Collections.sort(networksInRange, new Comparator<ScanResult>() {
                @Override
                public int compare(ScanResult lhs, ScanResult rhs) {
                    // Strongest signal first: levels of -40 and -70 dBm put -40 first.
                    return (lhs.level > rhs.level ? -1 : (lhs.level == rhs.level ? 0 : 1));
                }
            });
        }
        return networksInRange;
    }

    public List<ScanResult> getKnownCamerasInRange() {
        List<ScanResult> knownCameras = new ArrayList<>();
        // Keeps only access points that pass the BSSID check and have a saved configuration; each
        // doesNetworkExist call reads the configured networks again.
        for (ScanResult network : getNetworksInRange()) {
            if (isCameraNetwork(network.BSSID)) {
                if (doesNetworkExist(network.SSID)) {
                    knownCameras.add(network);
                }
            }
        }
        return knownCameras;
    }

    public String getCurrentMacAddress() {
        WifiInfo wifiInfo = mWifi.getConnectionInfo();
        // The BSSID of the access point, not this device's own MAC address; isConnectedToCamera
        // depends on this.
        return wifiInfo == null ? null : wifiInfo.getBSSID();
    }

    public String getCurrentIpAddressOfSmartDevice() {
        WifiInfo wifiInfo = mWifi.getConnectionInfo();
        // getIpAddress returns the address as an int, which formatIpAddress turns into dotted
        // form.
        return wifiInfo == null ? null : Formatter.formatIpAddress(wifiInfo.getIpAddress());
    }

    public String getCurrentSsid() {
        WifiInfo wifiInfo = mWifi.getConnectionInfo();
        // Null unless the supplicant state is COMPLETED, so an association still in progress
        // reports no SSID.
        return wifiInfo.getSupplicantState() == SupplicantState.COMPLETED ? getSsid(wifiInfo)
                : null;
    }

    public void setWifiEnabled(boolean enabled) {
        // Skips the call when Wi-Fi is already in the requested state, and skips an enable request
        // while Wi-Fi is still ENABLING, when isWifiEnabled reads false and a second enable would
        // otherwise be issued.
        if (mWifi.isWifiEnabled() != enabled &&
                !(enabled && mWifi.getWifiState() == WifiManager.WIFI_STATE_ENABLING)) {
            mWifi.setWifiEnabled(enabled);
        }
    }

    public boolean isWifiEnabled() {
        return mWifi.isWifiEnabled();
    }

    public void forceScan()

    {
        // Only requests a scan; results are read later through getNetworksInRange.
        mWifi.startScan();
    }

    public void disconnect() {
        // When not connected, getCurrentSsid is null, getConfig returns null, and nothing is
        // disabled.
        WifiConfiguration config = getConfig(getCurrentSsid());
        if (config != null) {
            mWifi.disableNetwork(config.networkId);
        }
    }

    private WifiConfiguration getConfig(String ssid) {
        List<WifiConfiguration> configuredNetworks = mWifi.getConfiguredNetworks();
        return getConfig(configuredNetworks, ssid);
    }

    public static WifiConfiguration getConfig(List<WifiConfiguration> configuredNetworks,
                                              String ssid) {
        WifiConfiguration networkConfig = null;
        // A null or empty ssid returns null, as does a null configured-network list.
        if (!TextUtils.isEmpty(ssid)) {
            // Saved SSIDs are stored quoted, so "Cam1" is looked up as "\"Cam1\""; input that
            // already contains a quote is used as is.
            if (!ssid.contains("\"")) {
                ssid = "\"" + ssid + "\"";
            }

            if (configuredNetworks != null) {
                for (WifiConfiguration config : configuredNetworks) {
                    if (TextUtils.equals(config.SSID, ssid)) {
                        networkConfig = config;
                        break;
                    }
                }
            }
        }
        return networkConfig;
    }

    private static String getSsid(WifiInfo wifiInfo) {
        String currentSsid = null;
        if (wifiInfo != null) {
            currentSsid = wifiInfo.getSSID();
            // Strips the surrounding quotes of a text SSID, so callers can compare it with
            // unquoted input.
            if (currentSsid != null && currentSsid.startsWith("\"")) {
                currentSsid = GPTextUtil.unquote(currentSsid);
            }
        }
        return (currentSsid != null) ? currentSsid : null;
    }
}
