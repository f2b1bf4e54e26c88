/*
 * Adapts a cloud highlight tag to the media library's HilightTag type, delegating storage to
 * CloudMediaSerializer. getContentValues writes the wrapped tag's columns, and fill replaces the
 * tag with one parsed from the cursor's current row.
 */
package com.torterex.smarty.domain.cloud;

import android.content.ContentValues;
import android.database.Cursor;

import com.torterex.cloud.adapter.mediaService.model.CloudHiLightTag;
import com.torterex.smarty.domain.model.mediaLibrary.HilightTag;

public class CloudMediaHilightTag extends HilightTag {

    private CloudHiLightTag mTag;

    public CloudMediaHilightTag(CloudHiLightTag tag) {
        this.mTag = tag;
    }

    @Override
    public ContentValues getContentValues() {
        return CloudMediaSerializer.toContentValues(this.mTag);
    }

    @Override
    public void fill(Cursor c) {
        this.mTag = CloudMediaSerializer.parseHiLight(c);
    }

    @Override
    public int getTime() {
        // Reads whichever tag was set last, by the constructor or by fill.
        return this.mTag.getTime();
    }
}
