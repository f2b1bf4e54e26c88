/*
 * Lists four characteristics as IBleCharacteristic constants, each holding a UUID parsed once from
 * its string when the enum loads and returned by getUuid.
 */
package com.torterex.wsdk.domain.camera.connection.ble;

import java.util.UUID;

public enum GoProAPChars implements IBleCharacteristic 
{
    SSID("b5f90002-aa8d-11e3-9046-0002a5d5c51b"),
    Password("b5f90003-aa8d-11e3-9046-0002a5d5c51b"),
    Switch("b5f90004-aa8d-11e3-9046-0002a5d5c51b"),
    State("b5f90005-aa8d-11e3-9046-0002a5d5c51b"),
    ;
    
    private final UUID mUuid;

    private GoProAPChars(String uuid)
    {
        mUuid = UUID.fromString(uuid);
    }
    
    @Override
    public UUID getUuid()
    {
        return mUuid;
    }
}
