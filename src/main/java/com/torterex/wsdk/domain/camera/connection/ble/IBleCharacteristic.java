package com.torterex.wsdk.domain.camera.connection.ble;

import java.util.UUID;

/**
 * A Bluetooth LE characteristic known by its UUID.
 */
public interface IBleCharacteristic {
    UUID getUuid();
}
