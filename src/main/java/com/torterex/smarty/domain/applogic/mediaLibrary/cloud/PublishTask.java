/*
 * Marks one cloud media row as publishing in the local store off the main thread, then notifies
 * the caller on the main thread. Context and callbacks are held weakly, so if the context has been
 * collected the update is skipped, and if the callbacks have been collected no notification is
 * sent.
 */
package com.torterex.smarty.domain.applogic.mediaLibrary.cloud;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.torterex.cloud.adapter.mediaService.model.CloudPublishingState;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;

import java.lang.ref.WeakReference;

public class PublishTask extends AsyncTask<Void, Void, Void> {
	private String mGoProUserId;
	private WeakReference<Context> mContextWeakReference;
	/**
	 * The caller must keep the callbacks reachable elsewhere, because this reference alone does
	 * not keep them alive.
	 */
	private WeakReference<Callbacks> mCallbacksWeakReference;
	private long mCloudMediaId;

	
	public PublishTask(Context context, Callbacks callbacks, long cloudMediaId, String goProUserId) {
		mContextWeakReference = new WeakReference<Context>(context);
		mCallbacksWeakReference = new WeakReference<Callbacks>(callbacks);
		this.mCloudMediaId = cloudMediaId;
		this.mGoProUserId = goProUserId;
	}

	@Override
	protected Void doInBackground(Void... params) {
		Context context = mContextWeakReference.get();
		if (context != null) {
			final ContentValues values = new ContentValues();
			// Only publish_state is written, using the Publishing state's database value; other
			// columns are left as they are.
			values.put("publish_state", CloudPublishingState.Publishing.getDbValue());
			final CloudMediaGateway gateway = new CloudMediaGateway(context);
			gateway.updateMedia(mGoProUserId, mCloudMediaId, values);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void aVoid) {
		Callbacks callbacks = mCallbacksWeakReference.get();
		// Runs whether or not the update was made, so a callback does not prove the row changed.
		if (callbacks != null)
			callbacks.publishing();
	}
	
	public static interface Callbacks {
		public void publishing();
	}
}
