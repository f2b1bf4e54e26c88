/*
 * Exposes these characteristics as IBleCharacteristic constants so callers can treat them like the
 * other characteristic enums. Each constant parses its UUID string once, during enum
 * initialization, and getUuid returns that same stored UUID on every call without reparsing.
 */
package com.torterex.wsdk.domain.camera.connection.ble;

import java.util.UUID;

/**
 * List of {@link BluetoothGattCharacteristic}s in Bluetooth
 * Standard Device Information Service (0000180A-0000-1000-8000-00805f9b34fb)
 */
public enum DeviceInformationChars implements IBleCharacteristic 
{
    Manufacturer("00002a29-0000-1000-8000-00805f9b34fb"),
    ModelNumber("00002a24-0000-1000-8000-00805f9b34fb"),
    SerialNumber("00002a25-0000-1000-8000-00805f9b34fb"),
    SoftwareRevision("00002a28-0000-1000-8000-00805f9b34fb"),
    FirmwareRevision("00002a26-0000-1000-8000-00805f9b34fb"),
    HardwareRevision("00002a27-0000-1000-8000-00805f9b34fb"),
    SystemId("00002a23-0000-1000-8000-00805f9b34fb"),
    ;
    
    private final UUID mUuid;

    private DeviceInformationChars(String uuid)
    {
        mUuid = UUID.fromString(uuid);
    }
    
    @Override
    public UUID getUuid()
    {
        return mUuid;
    }
}
