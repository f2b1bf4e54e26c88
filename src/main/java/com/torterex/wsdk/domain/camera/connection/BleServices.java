/*
 * Lists the known BLE services, each pairing a service UUID parsed once at class load with the
 * characteristic set it contains. getUuid supplies the key for lookups such as gatt.getService in
 * BleCommandManager.
 */
package com.torterex.wsdk.domain.camera.connection;

import com.torterex.wsdk.domain.camera.connection.ble.DeviceInformationChars;
import com.torterex.wsdk.domain.camera.connection.ble.GoProAPChars;
import com.torterex.wsdk.domain.camera.connection.ble.IBleCharacteristic;

import java.util.UUID;

public enum BleServices {
    Unknown("00000000-0000-0000-0000-000000000000", new IBleCharacteristic[0]),
    GoProAP("B5F90001-AA8D-11E3-9046-0002A5D5C51B", GoProAPChars.values()),
    DeviceInformation("0000180a-0000-1000-8000-00805f9b34fb", DeviceInformationChars.values()),
    ;

    private final IBleCharacteristic[] mCharacteristics;
    private final UUID mUuid;

    <T extends IBleCharacteristic> BleServices(String uuid, T[] chars){
        mUuid = UUID.fromString(uuid);
        mCharacteristics = chars;
    }

    public UUID getUuid(){
        return mUuid;
    }

    public IBleCharacteristic[] getCharacteristics(){
        // Returns the stored array itself, so a change made by one caller is seen by every later
        // caller.
        return mCharacteristics;
    }
}
