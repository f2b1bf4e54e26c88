/*
 * Converts OtaFirmware objects to and from rows of Android content storage. getContentValues
 * flattens a firmware into ContentValues keyed by column name, and newInstance rebuilds one from a
 * Cursor row through OtaFirmware.Builder. Both methods use the same column names, so renaming a
 * column means changing both. The release date is written as text formatted with
 * OtaFirmware.FORMAT_RELEASE_DATE, and it is handed back to the builder as that raw string.
 */
package com.torterex.smarty.domain.model.ota;

import android.content.ContentValues;
import android.database.Cursor;

import com.torterex.internal.domain.model.ota.OtaFirmware;

public class OtaFirmwareContent {
    
    public static ContentValues getContentValues(OtaFirmware fw) {
        // _id is not put here, yet newInstance reads it, so cursors passed to newInstance must
        // include an _id column besides every column written below.
        ContentValues ret = new ContentValues();
        ret.put("name", fw.getName());
        ret.put("model_string", fw.getModelString());
        ret.put("release_date", OtaFirmware.FORMAT_RELEASE_DATE.format(fw.getReleaseDate()));
        ret.put("version", fw.getVersionStr());
        ret.put("remote_uri", fw.getRemoteUri());
        ret.put("release_url", fw.getReleaseUrl());
        ret.put("license_url", fw.getLicenseUrl());
        ret.put("sha", fw.getSha());
        ret.put("flag_download", fw.getDownloadFlag());
        ret.put("_data", fw.getData());
        ret.put("license_data", fw.getLicenseData());
        ret.put("release_info_data", fw.getReleaseInfoData());
        return ret;
    }
    
    /**
     * Reads the cursor's current row, so the caller must already have moved the cursor onto a row.
     */
    public static OtaFirmware newInstance(Cursor c) {
        return new OtaFirmware.Builder()
        .setId(c.getLong(c.getColumnIndex("_id")))
        .setData(c.getString(c.getColumnIndex("_data")))
        .setReleaseDate(c.getString(c.getColumnIndex("release_date")))
        .setLicenseData(c.getString(c.getColumnIndex("license_data")))
        .setReleaseInfoData(c.getString(c.getColumnIndex("release_info_data")))
        .setDownloadFlag(c.getInt(c.getColumnIndex("flag_download")))
        .setModelString(c.getString(c.getColumnIndex("model_string")))
        .setName(c.getString(c.getColumnIndex("name")))
        .setRemoteUri(c.getString(c.getColumnIndex("remote_uri")))
        .setReleaseUrl(c.getString(c.getColumnIndex("release_url")))
        .setLicenseUrl(c.getString(c.getColumnIndex("license_url")))
        .setSha((c.getString(c.getColumnIndex("sha"))))
        .setVersion(c.getString(c.getColumnIndex("version")))
        .build();
    }
}
