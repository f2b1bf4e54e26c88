/*
 * Deletes the service's whole clip cache directory on an AsyncTask background thread, then asks
 * the service to stop.
 */
package com.torterex.internal.service;

import android.app.Service;
import android.os.AsyncTask;

import com.torterex.common.GPFileUtil;
import com.torterex.common.Log;

import java.io.File;
import java.lang.ref.WeakReference;

/**
 * Cleanup all resource used by service
 * 
 *
 */
class ServiceCleanupAllTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ServiceCleanupAllTask.class.getSimpleName();

    private final WeakReference<Service> mServiceRef;

    private final int mStartId;

    private final File mCacheDir;

    ServiceCleanupAllTask(Service service, int startId, File cacheDir) {
        mServiceRef = new WeakReference<Service>(service);
        mStartId = startId;
        mCacheDir = cacheDir;
    }

    @Override
    protected Void doInBackground(Void... params) {
        GPFileUtil.deleteFile(mCacheDir);
        Log.d(TAG, "deleted: " + mCacheDir.getPath());

        Service service = mServiceRef.get();
        if (service != null) {
            // stopSelf with a start id only stops the service if no later command has arrived
            // since, so a newer request keeps it running.
            service.stopSelf(mStartId);
        }
        return null;
    }
}
