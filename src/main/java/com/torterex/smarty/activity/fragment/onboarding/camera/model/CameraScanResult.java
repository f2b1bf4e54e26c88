/*
 * Holds one scanned camera network as an SSID and a MAC address. Results are compared by MAC
 * address alone, so two scans with different SSIDs but the same MAC are equal and count as one
 * entry in a hash-based collection.
 */
package com.torterex.smarty.activity.fragment.onboarding.camera.model;

import java.io.Serializable;

public class CameraScanResult implements Serializable {
    private final String mSsid;
    private final String mMacAddress;

    /**
     * Without a MAC, one is derived from the SSID; for example "Cam1" gives "Cam1mac", so results
     * built this way effectively compare by SSID.
     */
    public CameraScanResult(String ssid) {
        this(ssid, ssid + "mac");
    }

    public CameraScanResult(String ssid, String macAddress) {
        mSsid = ssid;
        mMacAddress = macAddress;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Only the MAC feeds the hash, matching equals; a null MAC gives 31 * 1 + 0 = 31.
        result = prime * result
                + ((mMacAddress == null) ? 0 : mMacAddress.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        CameraScanResult other = (CameraScanResult) obj;
        if (mMacAddress == null) {
            if (other.mMacAddress != null)
                return false;
        } else if (!mMacAddress.equals(other.mMacAddress))
            return false;
        return true;
    }
}
