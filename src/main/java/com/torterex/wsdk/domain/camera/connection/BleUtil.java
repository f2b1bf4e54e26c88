/*
 * Static helpers for BLE logging and capability checks: a bitmask test on characteristic
 * properties, and UUID-to-name lookups that scan the known service and characteristic enums and
 * fall back to the UUID's string form.
 */
package com.torterex.wsdk.domain.camera.connection;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGattCharacteristic;
import android.os.Build;

import com.torterex.wsdk.domain.camera.connection.ble.DeviceInformationChars;
import com.torterex.wsdk.domain.camera.connection.ble.GoProAPChars;

import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class BleUtil {

    /**
     * Check a property for true/false
     */
    public static boolean hasProperty(BluetoothGattCharacteristic characteristic, int property) {
        // A nonzero AND means some bit of property is set: properties 0b1010 with property 0b1000
        // gives 8 (true), with 0b0100 gives 0 (false). For a mask of several bits, one matching
        // bit is enough.
        return ((characteristic.getProperties() & property) > 0);
    }

    /**
     * Return a readable name for the BLE service UUID
     */
    public static String getServiceName(UUID uuid) {
        BleServices[] services = BleServices.values();
        for (BleServices sv : services) {
            if (sv.getUuid().equals(uuid)) {
                return sv.toString();
            }
        }
        return uuid.toString();
    }

    /**
     * Return a readable name for the BLE characteristic UUID
     */
    public static String getCharacteristicName(UUID uuid) {

        // DeviceInformationChars is searched first, so a UUID listed in both enums gets its
        // DeviceInformationChars name.
        for (DeviceInformationChars ch : DeviceInformationChars.values()) {
            if (ch.getUuid().equals(uuid)) {
                return ch.toString();
            }
        }

        for (GoProAPChars ch : GoProAPChars.values()) {
            if (ch.getUuid().equals(uuid)) {
                return ch.toString();
            }
        }


        return uuid.toString();
    }

}
