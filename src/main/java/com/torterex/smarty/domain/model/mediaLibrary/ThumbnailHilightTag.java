/*
 * A highlight tag bound to one thumbnail row, holding that row's id and a tag time in
 * milliseconds. It is created only through its Builder and persisted through the thumbnail_id and
 * tag_time columns.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.content.ContentValues;
import android.database.Cursor;

public class ThumbnailHilightTag extends HilightTag {

    private long mThumbnailId;

    public long getThumbnailId() {
        return mThumbnailId;
    }

    public static class Builder {
        private int timeMs;
        private long thumbnailId;

        public Builder setTagTime(int timeMs) {
            this.timeMs = timeMs;
            return this;
        }

        public Builder setThumnailId(long thumbnailId) {
            this.thumbnailId = thumbnailId;
            return this;
        }

        public ThumbnailHilightTag build() {
            return new ThumbnailHilightTag(this);
        }
    }

    private ThumbnailHilightTag(Builder builder) {
        // mTimeMs is inherited from HilightTag; any Builder value left unset stays 0.
        mTimeMs = builder.timeMs;
        mThumbnailId = builder.thumbnailId;
    }

    @Override
    public ContentValues getContentValues() {
        // The base values are gathered first, and these two columns are then put on top, replacing
        // any same-named keys.
        ContentValues values = super.getContentValues();

        values.put("thumbnail_id", mThumbnailId);
        values.put("tag_time", mTimeMs);

        return values;
    }

    @Override
    public void fill(Cursor c) {
        // The base fill runs first, so the two columns read here take precedence over anything it
        // set.
        super.fill(c);

        mThumbnailId = c.getLong(c.getColumnIndex("thumbnail_id"));
        mTimeMs = c.getInt(c.getColumnIndex("tag_time"));
    }
}
