/*
 * Mutable holder for camera info and state filled from the legacy replies; unlike BacPacStatus,
 * its flags are already stored as booleans. Each getter returns the stored value directly, and the
 * setters accept any value without checks.
 */
package com.torterex.wsdk.domain.camera;

import java.util.HashMap;

/**
 * The camera's info and settings as read from the legacy {@code camera/cv}, {@code se} and
 * {@code sx} replies.
 */
class CamFields {
    private int mProtocol;
    private int mModel;
    /**
     * Version and camera name are strings and stay null until set.
     */
    private String mVersion;
    private String mCamname;
    private int mMode;
    /**
     * Starts as an empty map, so getSettingsBag is non-null unless setSettingsBag is given null.
     * Values are typed Number, so Integer, Long and other widths can share the map.
     */
    private HashMap<String, Number> mSettingsBag = new HashMap<>();
    private boolean mLocateOn;
    private boolean mShutterOn;
    private boolean mCameraBusy;
    private boolean mProtuneDefault;
    /**
     * These counts are long, which is wide enough for unsigned 32-bit values like those
     * GoProProtocolParser.extractInteger returns.
     */
    private long mPhotosAvailable;
    private long mPhotosOncard;
    private long mVideoAvailable;
    private long mVideoOncard;
    private long mPlaybackPos;

    public int getProtocol() {
        return mProtocol;
    }

    public void setProtocol(int protocol) {
        mProtocol = protocol;
    }

    public int getModel() {
        return mModel;
    }

    public void setModel(int model) {
        mModel = model;
    }

    public String getVersion() {
        return mVersion;
    }

    public void setVersion(String version) {
        mVersion = version;
    }

    public String getCamname() {
        return mCamname;
    }

    public void setCamname(String camname) {
        mCamname = camname;
    }

    public int getMode() {
        return mMode;
    }

    public void setMode(int mode) {
        mMode = mode;
    }

    /**
     * Returns the live map, not a copy, so changes made through it change this object.
     */
    public HashMap<String, Number> getSettingsBag() {
        return mSettingsBag;
    }

    /**
     * Keeps the given map itself, so later changes the caller makes to it show through here.
     */
    public void setSettingsBag(HashMap<String, Number> settingsBag) {
        mSettingsBag = settingsBag;
    }

    public boolean isLocateOn() {
        return mLocateOn;
    }

    public void setLocateOn(boolean locateOn) {
        mLocateOn = locateOn;
    }

    public boolean isShutterOn() {
        return mShutterOn;
    }

    public void setShutterOn(boolean shutterOn) {
        mShutterOn = shutterOn;
    }

    public boolean isCameraBusy() {
        return mCameraBusy;
    }

    public void setCameraBusy(boolean cameraBusy) {
        mCameraBusy = cameraBusy;
    }

    public boolean isProtuneDefault() {
        return mProtuneDefault;
    }

    public void setProtuneDefault(boolean protuneDefault) {
        mProtuneDefault = protuneDefault;
    }

    public long getPhotosAvailable() {
        return mPhotosAvailable;
    }

    public void setPhotosAvailable(long photosAvailable) {
        mPhotosAvailable = photosAvailable;
    }

    public long getPhotosOncard() {
        return mPhotosOncard;
    }

    public void setPhotosOncard(long photosOncard) {
        mPhotosOncard = photosOncard;
    }

    public long getVideoAvailable() {
        return mVideoAvailable;
    }

    public void setVideoAvailable(long videoAvailable) {
        mVideoAvailable = videoAvailable;
    }

    public long getVideoOncard() {
        return mVideoOncard;
    }

    public void setVideoOncard(long videoOncard) {
        mVideoOncard = videoOncard;
    }

    public long getPlaybackPos() {
        return mPlaybackPos;
    }

    public void setPlaybackPos(long playbackPos) {
        mPlaybackPos = playbackPos;
    }
}
