/*
 * Holds a highlight tag's time offset in milliseconds and its database id and timestamps, which
 * are filled from a cursor row. Tags sort by time offset.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.content.ContentValues;
import android.database.Cursor;

public class HilightTag implements Comparable<HilightTag> {

    protected int mTimeMs; // in ms
    private long mId;
    /**
     * Boxed so that "not yet loaded" can be told apart from 0; the getters report 0 while these
     * are null.
     */
    private Long mCreated = null;
    private Long mUpdated = null;
    
    public void setTime(int timeMs) {
        mTimeMs = timeMs;
    }
    
    public int getTime() {
        return mTimeMs;
    }
    
    public long getId() {
        return mId;
    }

    public long getCreated() {
        return mCreated != null ? mCreated : 0L;
    }

    public long getUpdated() {
        return mUpdated != null ? mUpdated : 0L;
    }

    protected ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        // created is written only after it has been set by fill, so a new tag adds no created
        // column.
        if (mCreated != null) {
            cv.put("created", mCreated);
        }

        return cv;
    }

    protected void fill(Cursor c) {
        mId = c.getLong(c.getColumnIndex("_id"));
        mCreated = c.getLong(c.getColumnIndex("created"));
        mUpdated = c.getLong(c.getColumnIndex("updated"));
    }

    @Override
    public int compareTo(HilightTag another) {
        return getTime() < another.getTime() ? -1 : getTime() > another.getTime() ? 1 : 0;
    }

}
