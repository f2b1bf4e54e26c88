/*
 * Holds the raw integer fields of a BacPac status reply, stored exactly as set without range
 * checks. Only battery level and RSSI are read back as numbers. Four fields are exposed as
 * booleans that are true for any non-zero value, and the rest can only be set.
 */
package com.torterex.wsdk.domain.camera;

/**
 * The Wi-Fi BacPac's status as read from {@code bacpac/se}; flags are on when non-zero.
 */
class BacPacStatus {
    /**
     * Every field starts at 0, so each flag reads false until set.
     */
    private int mBacPacBattery;
    private int mWifiMode;
    private int mBlueToothMode;
    private int mRSSI;
    private int mShutterStatus;
    private int mAutoPowerOff;
    private int mBlueToothAudioChannel;
    private int mFileServer;
    private int mCameraPower;
    private int mCameraI2CError;
    private int mCameraReady;
    private int mCameraModel;
    private int mCameraProtocolVersion;
    private int mCameraAttached;
    private int mBOSSReady;

    public int getBacPacBattery() {
        return mBacPacBattery;
    }

    public void setBacPacBattery(int bacPacBattery) {
        mBacPacBattery = bacPacBattery;
    }

    public void setWifiMode(int wifiMode) {
        mWifiMode = wifiMode;
    }

    public void setBlueToothMode(int blueToothMode) {
        mBlueToothMode = blueToothMode;
    }

    public int getRSSI() {
        return mRSSI;
    }

    /**
     * Stored as given, negative readings included.
     */
    public void setRSSI(int rssi) {
        mRSSI = rssi;
    }

    public void setShutterStatus(int shutterStatus) {
        mShutterStatus = shutterStatus;
    }

    public void setAutoPowerOff(int autoPowerOff) {
        mAutoPowerOff = autoPowerOff;
    }

    public void setBlueToothAudioChannel(int blueToothAudioChannel) {
        mBlueToothAudioChannel = blueToothAudioChannel;
    }

    public void setFileServer(int fileServer) {
        mFileServer = fileServer;
    }

    public boolean isCameraPowerOn() {
        // Example: a stored 1 or 255 both read as on, and only 0 reads as off.
        return mCameraPower != 0;
    }

    public void setCameraPower(int cameraPower) {
        mCameraPower = cameraPower;
    }

    public void setCameraI2CError(int cameraI2CError) {
        mCameraI2CError = cameraI2CError;
    }

    public boolean isCameraReady() {
        return mCameraReady != 0;
    }

    public void setCameraReady(int cameraReady) {
        mCameraReady = cameraReady;
    }

    public void setCameraModel(int cameraModel) {
        mCameraModel = cameraModel;
    }

    public void setCameraProtocolVersion(int cameraProtocolVersion) {
        mCameraProtocolVersion = cameraProtocolVersion;
    }

    public boolean isCameraAttached() {
        return mCameraAttached != 0;
    }

    public void setCameraAttached(int cameraAttached) {
        mCameraAttached = cameraAttached;
    }

    public boolean isBOSSReady() {
        return mBOSSReady != 0;
    }

    public void setBOSSReady(int bossReady) {
        mBOSSReady = bossReady;
    }
}
