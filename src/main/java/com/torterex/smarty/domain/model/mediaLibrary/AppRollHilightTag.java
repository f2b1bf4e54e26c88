/*
 * Extends HilightTag to store a media store id and tag time, adding them to the inherited row
 * values and reading them back from a cursor.
 */
package com.torterex.smarty.domain.model.mediaLibrary;

import android.content.ContentValues;
import android.database.Cursor;

public class AppRollHilightTag extends HilightTag {

	private long mMediaStoreId;

	public long getMediaStoreId() {
		return mMediaStoreId;
	}
	
	@Override
	public ContentValues getContentValues() {
		ContentValues values = super.getContentValues();
		values.put("media_store_id", mMediaStoreId);
		values.put("tag_time", mTimeMs);
		return values;
	}
	
	/**
	 * The columns read here are the same ones getContentValues writes, so a saved row reloads into
	 * the same fields.
	 */
	@Override
	public void fill(Cursor cursor) {
		super.fill(cursor);
		mMediaStoreId = cursor.getLong(cursor.getColumnIndex("media_store_id"));
		mTimeMs = cursor.getInt(cursor.getColumnIndex("tag_time"));
	}
}
