package com.torterex.wsdk.domain.camera.connection;

import java.util.Locale;

/**
 * Network helpers for camera addresses.
 */
public class GPNetworkUtils {

    /**
     * Splits a MAC address written as six hex pairs separated by ':' or '-'.
     *
     * @return the six pairs in lower case.
     * @throws IllegalArgumentException if the address is not of that form.
     */
    public static String[] validateMac(String mac) {
        if (mac == null || !mac.matches("([0-9A-Fa-f]{2}[:-]){5}[0-9A-Fa-f]{2}")) {
            throw new IllegalArgumentException("Invalid MAC address: " + mac);
        }
        return mac.toLowerCase(Locale.ENGLISH).split("[:-]");
    }
}
