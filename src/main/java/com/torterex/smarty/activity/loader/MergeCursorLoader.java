/*
 * A cursor loader whose background load passes the configured queries to the app-roll gateway,
 * which merges them into one cursor.
 */
package com.torterex.smarty.activity.loader;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import com.torterex.smarty.domain.applogic.mediaLibrary.AppRollGateway;

public class MergeCursorLoader extends CursorLoader {

	AppRollGateway mGateway = new AppRollGateway();
	AppRollGateway.QueryParams[] mQueryParams;
	/**
	 * A Loader content observer that forces a reload when content changes; it is handed to the
	 * gateway with each merge.
	 */
	final Loader<Cursor>.ForceLoadContentObserver mObserver = new ForceLoadContentObserver();



	public MergeCursorLoader(Context context, AppRollGateway.QueryParams[] queries) {
		super(context);
		mQueryParams = queries;
	}

	/**
	 * Leaves the query params null until setQueryParams is called.
	 */
	public MergeCursorLoader(Context context) {
		super(context);
	}
	
	public void setQueryParams(AppRollGateway.QueryParams[] queries) {
		this.mQueryParams = queries;
	}

	@Override
	public Cursor loadInBackground() {
		return mGateway.mergeQueries(getContext(), mQueryParams, mObserver);
	}

	public void cancelLoadInBackground() {}

}
