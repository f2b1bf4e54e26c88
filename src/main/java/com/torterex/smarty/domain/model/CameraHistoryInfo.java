/*
 * Holds one camera's stored record: its name, network identifiers, installed and expected firmware
 * versions, model, and OTA and notification flags. newInstance creates an empty object and has
 * fill copy each column of the cursor's current row, so the cursor must already be positioned on a
 * row. Only the name and SSID can change afterwards.
 */
package com.torterex.smarty.domain.model;

import android.database.Cursor;

public class CameraHistoryInfo {

    private String mName;
    private String mSsid;
    private String mBssid;
    private String mVersion;
    private String mExpectedVersion;
    private String mModelString;
    private long mUpdateTime;
    private boolean mIsOtaCapable;
    private boolean mIsNotifiedToUser;

    public static CameraHistoryInfo newInstance(Cursor c) {
        CameraHistoryInfo result = new CameraHistoryInfo();
        result.fill(c);
        return result;
    }

    /**
     * Columns are looked up by name, so every listed column must be in the cursor's projection.
     * The two flags are stored as integers, and any value above zero reads as true: 1 gives true,
     * while 0 or a negative value gives false.
     */
    void fill(Cursor c) {
        mName = c.getString(c.getColumnIndex("name"));
        mSsid = c.getString(c.getColumnIndex("ssid"));
        mBssid = c.getString(c.getColumnIndex("bssid"));
        mVersion = c.getString(c.getColumnIndex("version"));
        mExpectedVersion = c.getString(c.getColumnIndex("expected_version"));
        mModelString = c.getString(c.getColumnIndex("model_string"));
        mUpdateTime = c.getLong(c.getColumnIndex("version_update_time"));
        mIsOtaCapable = c.getInt(c.getColumnIndex("has_ota")) > 0;
        mIsNotifiedToUser = c.getInt(c.getColumnIndex("has_notified")) > 0;
    }

    public void setSsid(String ssid){
        mSsid = ssid;
    }

    public void setName(String name){
        mName = name;
    }

    public String getName() {
        return mName;
    }

    public String getSsid() {
        return mSsid;
    }

    public String getBssid() {
        return mBssid;
    }

    public String getVersion() {
        return mVersion;
    }

    public String getExpectedVersion() {
        return mExpectedVersion;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public String getModelString() {
        return mModelString;
    }

    public boolean isIsOtaCapable() {
        return mIsOtaCapable;
    }

    public boolean hasNotifiedUser() {
        return mIsNotifiedToUser;
    }
}
