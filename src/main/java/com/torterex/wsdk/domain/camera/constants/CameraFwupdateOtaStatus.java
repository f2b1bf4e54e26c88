/*
 * Lists the states of an OTA firmware update, each tied to a fixed integer from 0 to 10 that
 * value() returns.
 */
package com.torterex.wsdk.domain.camera.constants;

/**
 * containing all status values of an OTA firmware update
 */
public enum CameraFwupdateOtaStatus
{

    IDLE(0),
    DOWNLOADING(1),
    VERIFYING(2),
    DOWNLOAD_FAILED(3),
    VERIFY_FAILED(4),
    READY(5),
    /**
     * The SMARTY_ constants repeat the downloading, verifying, failed and ready steps, with values
     * 6 to 10.
     */
    SMARTY_DOWNLOADING(6),
    SMARTY_VERIFYING(7),
    SMARTY_DOWNLOAD_FAILED(8),
    SMARTY_VERIFY_FAILED(9),
    SMARTY_READY(10);

    private final int mValue;

    private CameraFwupdateOtaStatus(int value)
    {
        mValue = value;
    }

    public int value()
    {
        return mValue;
    }

}
