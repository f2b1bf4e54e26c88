/*
 * Loads every queued upload of one user, the same unfiltered query UploadLoader runs, but
 * registers on the progress content URI instead, so notifications on that URI reach this loader's
 * observer.
 */
package com.torterex.smarty.service.upload.loader;

import android.content.Context;
import android.database.ContentObserver;

import com.torterex.android.AsyncListLoader;
import com.torterex.smarty.domain.cloud.CloudMediaGateway;
import com.torterex.smarty.domain.model.cloud.QueuedUpload;
import com.torterex.smarty.provider.CloudColumns;

import java.util.List;

/**
 * Loads upload progress
 */
public class UploadProgressLoader extends AsyncListLoader<QueuedUpload>
{
    private Context mContext;

    private String mGoProUserId;

    public UploadProgressLoader(Context context, String goProUserId)
    {
        super(context);
        this.mContext = context;
        mGoProUserId = goProUserId;
    }

    @Override
    protected void registerDataObserver(ContentObserver observer)
    {
        // With notifyForDescendants true, changes under URI_PROGRESS as well as to it reach the
        // observer.
        mContext.getContentResolver().
                registerContentObserver(CloudColumns.UploadColumns.URI_PROGRESS, true, observer);
    }

    @Override
    protected List<QueuedUpload> loadData()
    {
        return new CloudMediaGateway(mContext).getUploadsByUser(mGoProUserId);
    }
}
