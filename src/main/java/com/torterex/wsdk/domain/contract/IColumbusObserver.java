package com.torterex.wsdk.domain.contract;

import com.torterex.wsdk.domain.camera.ColumbusBacPac;

import java.util.EnumSet;

/**
 * Observer of the sensors reported by a ColumbusBacPac.
 */
public interface IColumbusObserver {
    void onSettingsChanged(EnumSet<ColumbusBacPac.Sensor> sensors);
}
