/*
 * Holds descriptor UUIDs, each parsed once from its string when the enum loads; a malformed string
 * would fail enum initialization.
 */
package com.torterex.wsdk.domain.camera.connection.ble;

import java.util.UUID;

public enum BleDescriptors 
{
    CharacteristicExtendedProperties("00002900-0000-1000-8000-00805f9b34fb"),
    ClientCharacteristicConfig("00002902-0000-1000-8000-00805f9b34fb"),
    
    ;
    
    private final UUID mUuid;

    private BleDescriptors(String uuid)
    {
        this.mUuid = UUID.fromString(uuid);
    }
    
    public UUID getUuid()
    {
        return mUuid;
    }
}
