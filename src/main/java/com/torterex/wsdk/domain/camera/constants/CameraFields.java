/*
 * Names which camera fields an update changed, as bare enum constants with no values or behavior
 * attached.
 */
package com.torterex.wsdk.domain.camera.constants;

/*
 * Enum to indicate which camera fields were updated
 */
public enum CameraFields
{
    //-------------------------------------------------------------------------
    // Constants
    //-------------------------------------------------------------------------

    Mode, General, GeneralExtended, BacPac, CameraName,
    CameraReady, CameraSettings, BatteryLevels, CameraVersion, ArchiveCamera, OtaCancelled, OtaReconnectFailed,
    SecondaryCamera, ServiceStatusUpdated
}
