/*
 * Plain holder for the BacPac identity fields, whose setters store values unchanged; nothing is
 * parsed or checked here. The id and the three bootloader numbers can only be set, not read back.
 */
package com.torterex.wsdk.domain.camera;

/**
 * The Wi-Fi BacPac's identity as read from {@code bacpac/cv}.
 */
class BackPack {
    private int mVersion;
    private int mModel;
    /**
     * The string fields are null until set, and the int fields start at 0.
     */
    private String mId;
    private int mBootLoaderMajor;
    private int mBootLoaderMinor;
    private int mBootLoaderBuild;
    private int mRevision;
    /**
     * Major, minor and build are kept as three separate ints, so any combined version string has
     * to be built by the caller.
     */
    private int mMajorversion;
    private int mMinorversion;
    private int mBuildversion;
    private String mWifimac;
    private String mSSID;

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public int getModel() {
        return mModel;
    }

    public void setModel(int model) {
        mModel = model;
    }

    public void setId(String id) {
        mId = id;
    }

    public void setBootLoaderMajor(int bootLoaderMajor) {
        mBootLoaderMajor = bootLoaderMajor;
    }

    public void setBootLoaderMinor(int bootLoaderMinor) {
        mBootLoaderMinor = bootLoaderMinor;
    }

    public void setBootLoaderBuild(int bootLoaderBuild) {
        mBootLoaderBuild = bootLoaderBuild;
    }

    public int getRevision() {
        return mRevision;
    }

    public void setRevision(int revision) {
        mRevision = revision;
    }

    public int getMajorversion() {
        return mMajorversion;
    }

    public void setMajorversion(int majorversion) {
        mMajorversion = majorversion;
    }

    public int getMinorversion() {
        return mMinorversion;
    }

    public void setMinorversion(int minorversion) {
        mMinorversion = minorversion;
    }

    public int getBuildversion() {
        return mBuildversion;
    }

    public void setBuildversion(int buildversion) {
        mBuildversion = buildversion;
    }

    public String getWifimac() {
        return mWifimac;
    }

    public void setWifimac(String wifimac) {
        mWifimac = wifimac;
    }

    public String getSSID() {
        return mSSID;
    }

    public void setSSID(String ssid) {
        mSSID = ssid;
    }
}
