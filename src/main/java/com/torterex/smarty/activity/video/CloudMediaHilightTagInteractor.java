/*
 * Loads the highlight tags of one cloud media item through a support Loader, and adds new tags on
 * a background task. The constructor starts loader 0 at once. onCreateLoader builds a
 * CloudMediaHilightTagsLoader for the current user and mId, and load and reset results go straight
 * to the base class's callbacks. addHilightTag posts a tag built from a time through
 * CloudMediaGateway and does not restart the loader.
 */
package com.torterex.smarty.activity.video;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.torterex.cloud.adapter.mediaService.model.CloudHiLightTag;
import com.torterex.smarty.SmartyApp;
import com.torterex.smarty.activity.loader.cloud.CloudMediaHilightTagsLoader;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.cloud.CloudMediaHilightTag;

import java.lang.ref.WeakReference;
import java.util.List;

public class CloudMediaHilightTagInteractor extends HilightTagInteractor<CloudMediaHilightTag> implements LoaderManager.LoaderCallbacks<List<CloudMediaHilightTag>> {
    private static final String TAG = CloudMediaHilightTagInteractor.class.getSimpleName();

    /**
     * Holds the context weakly so a pending task does not keep it alive; if it has been collected,
     * the tag is silently not created.
     */
    private static class AddHilightTask extends AsyncTask<Integer, Void, Void> {
        private WeakReference<Context> mContextWeakReference;
        private long mCloudId;
        private String mGoProUserId;

        public AddHilightTask(final Context context, final long id, final String goproUserId){
            mContextWeakReference = new WeakReference<Context>(context);
            mCloudId = id;
            mGoProUserId = goproUserId;
        }

        @Override
        protected Void doInBackground(final Integer... params) {
            Context c = mContextWeakReference.get();
            if (c != null){
                // params[0] is the single time passed to execute, so each task creates exactly one
                // tag.
                CloudHiLightTag t = new CloudHiLightTag.Builder().setMediaCloudId(mCloudId).setTime(params[0]).setUserId(mGoProUserId).build();
                new CloudMediaGateway(c).createHiLightTag(mGoProUserId, t);
            }
            return null;
        }
    }

    /**
     * The user id is read once, when the interactor is built; a later change of user is not seen
     * by this instance.
     */
    private String mGoProUserId = SmartyApp.getInstance().getCurrentGoProUser();
    private final Context mContext;

    public CloudMediaHilightTagInteractor(final Context context, final Callbacks<CloudMediaHilightTag> cb, final long cloudId, final LoaderManager lm){
        super(cb, cloudId);
        mContext = context;
        Bundle args = new Bundle();
        // Uses loader id 0 with empty args; initLoader calls onCreateLoader only when no loader
        // with that id exists yet, otherwise it reuses the existing one.
        lm.initLoader(0, args, this);
    }

    @Override
    public void addHilightTag(int time) {
        new AddHilightTask(mContext, mId, mGoProUserId).execute(time);
    }

    @Override
    public Loader<List<CloudMediaHilightTag>> onCreateLoader(final int id, final Bundle args) {
        return new CloudMediaHilightTagsLoader(mContext, mGoProUserId, mId);
    }

    @Override
    public void onLoadFinished(Loader<List<CloudMediaHilightTag>> loader, List<CloudMediaHilightTag> data) {
        mCallbacks.onLoadFinished(data);
    }

    @Override
    public void onLoaderReset(Loader<List<CloudMediaHilightTag>> loader) {
        mCallbacks.onLoaderReset();
    }
}
